package expo.modules.networkshare

import expo.modules.kotlin.AppContext
import fetch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull

/** The settings of scripts/servers.sh, with its defaults, and what its folder holds. */
object Servers {
    private fun env(name: String, default: String) = System.getenv(name) ?: default
    const val HOST = "127.0.0.1"
    val smbPort = env("SMB_PORT", "4445").toInt()
    val smbUser = env("SMB_USER", "smbtest")
    val smbPass = env("SMB_PASS", "Secret123")
    val sftpPort = env("SFTP_PORT", "2022").toInt()
    val davPort = env("DAV_PORT", "8088").toInt()
    val davsPort = env("DAVS_PORT", "8443").toInt()
    val davUser = env("DAV_USER", "davuser")
    val davPass = env("DAV_PASS", "davpass")

    private const val MOVIE_SIZE = 307200
    val root = setOf("movie.mp4 /movie.mp4 false 307200", "shows /shows/ true", "电影 1.mp4 /电影 1.mp4 false 1900")
    val shows = setOf("ep1.mkv /shows/ep1.mkv false 50000")

    fun AppContext.call(name: String, vararg args: Any?) = callFunction("NetworkShare", name, *args)

    /** connectSMBV2 to the script's Samba: the connection id, or null. */
    fun AppContext.connectSmb2(share: String = "media", password: String = smbPass) =
        call("connectSMBV2", HOST, share, smbPort, smbUser, password, null, 30000) as String?

    /** name, path, folder flag, and the size of a file. */
    fun entries(files: Any?) = (files as List<*>).map {
        val entry = it as Map<*, *>
        "${entry["name"]} ${entry["path"]} ${entry["isDirectory"]}" + if (entry["isDirectory"] == true) "" else " ${entry["size"]}"
    }.toSet()

    /**
     * Lists the root, the subfolder and a missing folder of the connection, streams movie.mp4
     * (byte i is i % 251) and fetches the ranges, each of which must give exactly its bytes.
     */
    fun checkShare(app: AppContext, id: String, streamPort: Int, vararg ranges: String) {
        assertEquals(root, entries(app.call("listFiles", id, "/")))
        assertEquals(shows, entries(app.call("listFiles", id, "/shows")))
        assertNull(app.call("listFiles", id, "/missing"))
        val url = app.call("startStream", id, "/movie.mp4", streamPort) as String
        try {
            for (range in ranges) {
                val (first, last) = range.removePrefix("bytes=").split("-")
                val end = last.toIntOrNull() ?: (MOVIE_SIZE - 1)
                val fetched = fetch(url, range)
                assertEquals(range, 206, fetched.status)
                assertEquals("video/mp4", fetched.headers["Content-Type"])
                assertEquals("bytes $first-$end/$MOVIE_SIZE", fetched.headers["Content-Range"])
                assertArrayEquals(range, ByteArray(end - first.toInt() + 1) { ((first.toInt() + it) % 251).toByte() }, fetched.body)
            }
        } finally {
            app.call("stopStream")
        }
    }
}
