/*
 * Serves one StreamSource over HTTP with NanoHTTPD at the path /stream on the given port.
 * setStreamSource must come before start, because start hands the current source to the server it
 * builds; a later change reaches clients only after stop and start. start builds a server only
 * when none exists, and stop drops it so the next start makes a fresh one. A Range header gets a
 * 206 with Content-Range, no header a 200 with the whole stream, and any other path a 404.
 */
package expo.modules.networkshare

import android.content.Context
import fi.iki.elonen.NanoHTTPD

/**
 * 媒体流服务器，支持音频和视频文件的流传输
 */
class MediaStreamServer(private val context: Context, private val port: Int) {
    private val logger = FileLogger(context, "MediaStreamServer")
    private var server: NanoHTTPServer? = null
    private var streamSource: StreamSource? = null
    
    fun setStreamSource(source: StreamSource) {
        this.streamSource = source
    }
    
    fun start() {
        if (server == null) {
            server = NanoHTTPServer(context, port, streamSource)
            server?.start()
            logger.d("媒体流服务器启动在端口: $port")
        }
    }
    
    fun stop() {
        server?.stop()
        server = null
        logger.d("媒体流服务器已停止")
    }
    
    private inner class NanoHTTPServer(
        private val context: Context,
        port: Int,
        private val source: StreamSource?
    ) : NanoHTTPD(port) {
        
        override fun serve(session: IHTTPSession): Response {
            // Without a source every request, on any path, gets a 500.
            if (source == null) {
                return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    "Stream source not configured"
                )
            }
            
            // 获取请求路径
            val uri = session.uri
            
            // 创建响应
            if (uri == "/stream") {
                // 获取请求范围
                val rangeHeader = session.headers["range"]
                // end -1 marks an open end; start 0 with end -1 selects the full-file response.
                var start = 0L
                var end = -1L
                
                // 解析Range请求头
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    // Only one range is understood: bytes=0-99,200-299 splits into 0, 99,200 and
                    // 299, the end does not parse, stays -1, and a full 200 is sent.
                    val rangeParts = rangeHeader.substring(6).split("-")
                    if (rangeParts.size >= 1) {
                        // A missing or unparseable start falls back to 0; for bytes=-500 this
                        // gives start 0 and end 500, corrected just below.
                        start = rangeParts[0].toLongOrNull() ?: 0L
                        if (rangeParts.size >= 2 && rangeParts[1].isNotEmpty()) {
                            end = rangeParts[1].toLongOrNull() ?: -1L
                        }
                    }
                }
                
                // 获取文件大小和MIME类型
                val fileSize = source.getFileSize()
                val mimeType = source.getMimeType()
                // bytes=-500 asks for the last 500 bytes.
                if (rangeHeader?.startsWith("bytes=-") == true && end >= 0) {
                    // Suffix form: with fileSize 1000 and bytes=-500, start becomes 500 and end
                    // 999; a suffix longer than the file starts at 0.
                    start = maxOf(fileSize - end, 0L)
                    end = fileSize - 1
                }
                
                // 准备响应头
                if (start <= 0 && end <= -1) {
                    // 处理完整文件请求
                    logger.d("处理完整请求, 文件大小: $fileSize")
                    // Reached with no Range header and also for bytes=0-, which returns 200 with
                    // the whole stream, sent with a fixed length.
                    val inputStream = source.getInputStream()
                    val response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, fileSize)
                    response.addHeader("Content-Length", fileSize.toString())
                    response.addHeader("Accept-Ranges", "bytes")
                    return response
                } else {
                    // 处理范围请求
                    if (end < 0) end = fileSize - 1
                    // An end past the file is clipped: bytes=900-5000 on a 1000-byte file becomes
                    // 900-999, length 100.
                    if (end >= fileSize) end = fileSize - 1
                    val contentLength = end - start + 1
                    
                    // A start at or past the end, such as bytes=1200- on 1000 bytes, gives end 999
                    // and length -200, answered with 416.
                    if (contentLength <= 0) {
                        return newFixedLengthResponse(
                            Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain",
                            "Invalid range requested"
                        )
                    }
                    
                    logger.d("处理范围请求: $start-$end/$fileSize, 长度: $contentLength")
                    
                    // 获取指定范围的输入流
                    // Sent with a fixed length, so the body stops after contentLength bytes even
                    // when a source's stream runs on to the end of the file.
                    val inputStream = source.getInputStream(LongRange(start, end))
                    val response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, contentLength)
                    // Uses the clipped end and the total size, for example bytes 900-999/1000.
                    response.addHeader("Content-Range", "bytes $start-$end/$fileSize")
                    response.addHeader("Content-Length", contentLength.toString())
                    response.addHeader("Accept-Ranges", "bytes")
                    return response
                }
            } else {
                // Any path other than /stream is refused.
                return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "text/plain",
                    "Not found"
                )
            }
        }
    }
}
