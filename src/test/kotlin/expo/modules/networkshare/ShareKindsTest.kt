/*
 * Runs each share kind end to end through the module against the servers of scripts/servers.sh,
 * using Servers' ports and accounts. SMB 1, SFTP and WebDAV over http go through checkShare's
 * listing and range checks, and every kind must give null on a wrong password. startStream on a
 * missing SMB file must throw, WebDAV over https must connect only with SSL errors ignored, and
 * SftpConnection's disconnect must close its session. Each test that opens a stream uses its own
 * port, from 18093 to 18096.
 */
package expo.modules.networkshare

import com.jcraft.jsch.Session
import expo.modules.networkshare.Servers.HOST
import expo.modules.networkshare.Servers.call
import expo.modules.networkshare.Servers.checkShare
import expo.modules.networkshare.Servers.connectSmb2
import expo.modules.networkshare.Servers.entries
import expo.modules.networkshare.connection.SftpConnection
import launchModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each share kind through the module, against the servers of scripts/servers.sh. */
@RunWith(RobolectricTestRunner::class)
class ShareKindsTest {
    private val app = launchModule()

    /**
     * connectSMB takes host and port as one "host:port" string, unlike connectSMBV2.
     */
    private fun smb1(password: String = Servers.smbPass) =
        app.call("connectSMB", "$HOST:${Servers.smbPort}", "media", Servers.smbUser, password, null) as String?

    private fun sftp(password: String = Servers.davPass) =
        app.call("connectSFTP", HOST, Servers.sftpPort, Servers.davUser, password, 30000) as String?

    private fun webDav(password: String = Servers.davPass) =
        app.call("connectWebDAV", "http://$HOST:${Servers.davPort}", "", Servers.davUser, password, false) as String?

    @Test
    fun smb1ShareIsListedAndStreamed() {
        // bytes=100-199 stops after the range, though the SMB source runs on to the end of the file.
        checkShare(app, smb1()!!, 18093, "bytes=100-199", "bytes=307000-")
    }

    // The second and third ranges fall in the block that the first one cached.
    @Test
    fun sftpShareIsListedAndStreamed() {
        // An open range such as bytes=100- must run to byte 307199, which is 307100 bytes.
        checkShare(app, sftp()!!, 18094, "bytes=100-", "bytes=200-", "bytes=50-59", "bytes=150-159")
        // The ranges' temp files are gone once streamed.
        assertEquals(listOf<String>(), RuntimeEnvironment.getApplication().cacheDir.list()!!.filter { it.startsWith("sftp_") })
    }

    @Test
    fun webDavShareIsListedAndStreamed() {
        checkShare(app, webDav()!!, 18095, "bytes=100-", "bytes=200-", "bytes=50-59", "bytes=150-159")
    }

    @Test
    fun wrongPasswordGivesNullForEveryKind() {
        // A failed connect surfaces as a null id, so the module keeps nothing.
        assertNull(smb1("wrong"))
        assertNull(app.connectSmb2(password = "wrong"))
        assertNull(sftp("wrong"))
        assertNull(webDav("wrong"))
    }

    @Test
    fun missingSmbFileMakesStartStreamFail() {
        for (id in listOf(smb1()!!, app.connectSmb2()!!)) {
            // createStreamSource throws before any server exists, so port 18096 is never bound.
            assertThrows(IllegalArgumentException::class.java) { app.call("startStream", id, "/missing.mp4", 18096) }
        }
    }

    @Test
    fun webDavOverHttpsConnectsOnlyWhenSslErrorsAreIgnored() {
        val host = "https://$HOST:${Servers.davsPort}"
        // The https server's certificate fails the default checks, so connect gives null.
        assertNull(app.call("connectWebDAV", host, "", Servers.davUser, Servers.davPass, false))
        val id = app.call("connectWebDAV", host, "", Servers.davUser, Servers.davPass, true) as String
        assertEquals(Servers.root, entries(app.call("listFiles", id, "/")))
    }

    @Test
    fun sftpDisconnectEndsTheSession() {
        val sftp = SftpConnection(RuntimeEnvironment.getApplication())
        // Called without the module and without a timeout, so the info map can be inspected
        // directly.
        val info = sftp.connect(HOST, Servers.sftpPort, Servers.davUser, Servers.davPass)
        assertNotNull(info)
        sftp.disconnect(info!!)
        assertFalse((info["session"] as Session).isConnected)
        // listFiles on the ended session gives null.
        assertNull(sftp.listFiles(info, "/"))
    }
}
