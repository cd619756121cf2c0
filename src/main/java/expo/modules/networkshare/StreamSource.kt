/*
 * Sized, typed byte source that opens a stream from a byte range.
 */
package expo.modules.networkshare

import java.io.InputStream

/**
 * 媒体流源接口
 */
interface StreamSource {
    fun getFileSize(): Long
    fun getMimeType(): String
    fun getInputStream(range: LongRange = 0..Long.MAX_VALUE): InputStream
}
