package expo.modules.networkshare

import expo.modules.networkshare.Servers.call
import expo.modules.networkshare.Servers.checkShare
import expo.modules.networkshare.Servers.connectSmb2
import launchModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module as the app's JavaScript drives it, over SMB 2/3 against the script's Samba. */
@RunWith(RobolectricTestRunner::class)
class NetworkShareModuleTest {
    private val app = launchModule()
    private val readersBefore = readers()

    /** smbj's reader threads, one a connection, each ending when its connection closes. */
    private fun readers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Packet Reader for") }

    /** Waits up to 5 s for the connections opened since the test began to close. */
    private fun assertNoConnectionLeft() {
        val deadline = System.currentTimeMillis() + 5000
        while (readers() > readersBefore && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("${readers() - readersBefore} connections left open", readers() <= readersBefore)
    }

    @Test
    fun smb2ShareIsListedStreamedAndShownInTheView() {
        val id = app.connectSmb2()!!
        // bytes=100-199 stops after the range, though the SMB source runs on to the end of the file.
        checkShare(app, id, 18092, "bytes=100-199", "bytes=307000-")

        val url = app.call("startStream", id, "/shows/ep1.mkv", 18092) as String
        assertEquals("http://127.0.0.1:18092/stream", url)
        val view = app.createView("NetworkShare", mapOf("url" to url)) as NetworkShareView
        assertEquals(url, shadowOf(view.webView).lastLoadedUrl)
        app.call("stopStream")

        app.call("disconnect", id)
        assertThrows(IllegalArgumentException::class.java) { app.call("listFiles", id, "/") }
        assertNoConnectionLeft()
    }

    @Test
    fun failedConnectsLeaveNoConnectionOpen() {
        // A blank share, a share that is not a disk share, and a wrong password.
        assertNull(app.connectSmb2(" / "))
        assertNull(app.connectSmb2("IPC$"))
        assertNull(app.connectSmb2(password = "wrong"))
        assertNoConnectionLeft()
    }
}
