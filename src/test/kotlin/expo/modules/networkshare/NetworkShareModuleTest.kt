package expo.modules.networkshare

import expo.modules.networkshare.Servers.HOST
import expo.modules.networkshare.Servers.call
import expo.modules.networkshare.Servers.checkShare
import launchModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module as the app's JavaScript drives it, over SMB 2/3 against the script's Samba. */
@RunWith(RobolectricTestRunner::class)
class NetworkShareModuleTest {
    private val app = launchModule()

    @Test
    fun smb2ShareIsListedStreamedAndShownInTheView() {
        val id = app.call("connectSMBV2", HOST, "media", Servers.smbPort, Servers.smbUser, Servers.smbPass, null, 30000) as String
        // bytes=100-199 stops after the range, though the SMB source runs on to the end of the file.
        checkShare(app, id, 18092, "bytes=100-199", "bytes=307000-")

        val url = app.call("startStream", id, "/shows/ep1.mkv", 18092) as String
        assertEquals("http://127.0.0.1:18092/stream", url)
        val view = app.createView("NetworkShare", mapOf("url" to url)) as NetworkShareView
        assertEquals(url, shadowOf(view.webView).lastLoadedUrl)
        app.call("stopStream")

        app.call("disconnect", id)
        assertThrows(IllegalArgumentException::class.java) { app.call("listFiles", id, "/") }
    }
}
