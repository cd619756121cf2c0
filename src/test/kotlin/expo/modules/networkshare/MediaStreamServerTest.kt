/*
 * Serves an in-memory 1000-byte file through MediaStreamServer on a fixed loopback port and reads
 * it back with fetch. A request without Range gets 200 and the whole body with its length. Range
 * requests get 206 with Content-Range, an end past the file is cut to the last byte, a start past
 * it gets 416, and other paths get 404. The server uses only a source set before start, and stop
 * closes the port.
 */
package expo.modules.networkshare

import fetch
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaStreamServerTest {
    /**
     * Byte i is (i * 3) truncated to a byte, so a slice taken at the wrong offset fails
     * assertArrayEquals.
     */
    private val data = ByteArray(1000) { (it * 3).toByte() }

    /** Applies only the start of a range and runs to the end of the file, as the SMB sources do. */
    private val source = object : StreamSource {
        override fun getFileSize() = data.size.toLong()
        override fun getMimeType() = "video/mp4"
        // The length argument is cut to what remains of the array, so the stream always runs from
        // range.first to byte 999 and the server must stop at the range's end.
        override fun getInputStream(range: LongRange): InputStream =
            ByteArrayInputStream(data, range.first.toInt(), data.size)
    }
    private val server = MediaStreamServer(RuntimeEnvironment.getApplication(), PORT)
    private val url = "http://127.0.0.1:$PORT/stream"

    @After
    fun stop() = server.stop()

    private fun assertPart(range: String, contentRange: String, bytes: IntRange) {
        val fetched = fetch(url, range)
        assertEquals(206, fetched.status)
        assertEquals(contentRange, fetched.headers["Content-Range"])
        // For 100..199 that is "100".
        assertEquals(bytes.count().toString(), fetched.headers["Content-Length"])
        assertArrayEquals(data.sliceArray(bytes), fetched.body)
    }

    @Test
    fun servesWholeStreamAndRanges() {
        server.setStreamSource(source)
        server.start()
        val whole = fetch(url)
        assertEquals(200, whole.status)
        assertEquals("video/mp4", whole.headers["Content-Type"])
        assertEquals(null, whole.headers["Transfer-Encoding"])
        assertEquals("1000", whole.headers["Content-Length"])
        assertArrayEquals(data, whole.body)

        assertPart("bytes=100-199", "bytes 100-199/1000", 100..199)
        assertPart("bytes=990-", "bytes 990-999/1000", 990..999)
        // 900-5000 reaches past byte 999, so both Content-Range and the body stop there.
        assertPart("bytes=900-5000", "bytes 900-999/1000", 900..999)
        assertEquals(416, fetch(url, "bytes=1200-").status)
        assertEquals(404, fetch("http://127.0.0.1:$PORT/other").status)
    }

    @Test
    fun sourceTakesEffectOnStartAndStopCloses() {
        server.start()
        assertEquals(500, fetch(url).status)
        server.setStreamSource(source)
        assertEquals(500, fetch(url).status)
        server.stop()
        // Nothing listens after stop, so the connection itself fails.
        assertThrows(IOException::class.java) { fetch(url) }
        server.start()
        assertEquals(200, fetch(url).status)
    }

    @Test
    fun mimeTypeFollowsTheExtension() {
        // The upper-case MKV is lower-cased before the lookup.
        assertEquals("video/x-matroska", Utils.getMimeTypeFromPath("/电影/Ep 1.MKV"))
        assertEquals("application/x-subrip", Utils.getMimeTypeFromPath("/a/film.srt"))
        assertEquals("text/x-ssa", Utils.getMimeTypeFromPath("film.ass"))
        assertEquals("application/octet-stream", Utils.getMimeTypeFromPath("/v1.0/README"))
    }

    private companion object {
        const val PORT = 18091
    }
}
