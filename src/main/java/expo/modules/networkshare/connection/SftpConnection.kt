/*
 * Opens a password-authenticated SFTP session and channel through JSch and hands them back in a
 * map, which every other method here takes as its connection handle. connect must run first.
 * listFiles, createStreamSource and disconnect read the live Session and ChannelSftp from that map
 * under the keys "session" and "channel". listFiles maps remote directory entries to plain maps.
 * createStreamSource returns a StreamSource whose range reads copy bytes through a separate
 * short-lived channel into a temp file, and keep small results in an LRU cache. disconnect closes
 * the channel and then the session.
 */
package expo.modules.networkshare.connection

import android.content.Context
import android.util.LruCache
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import expo.modules.networkshare.FileLogger
import expo.modules.networkshare.StreamSource
import expo.modules.networkshare.Utils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Properties

/**
 * SFTP连接实现
 */
class SftpConnection(private val context: Context) {
    private val logger = FileLogger(context, "SftpConnection")

    /**
     * 连接到SFTP服务器
     */
    fun connect(
        host: String,
        port: Int,
        username: String,
        password: String,
        timeout: Int = 30000
    ): Map<String, Any>? {
        // Returns null rather than throwing on any failure, so callers must check the result
        // before passing it to the other methods.
        logger.d("准备SFTP连接: host=$host, port=$port, username=$username, timeout=${timeout}ms")
        return try {
            val jsch = JSch()
            
            logger.d("创建SFTP会话...")
            val session = jsch.getSession(username, host, port)
            session.setPassword(password)
            
            val config = Properties()
            // With this value JSch accepts the server's host key without comparing it to a
            // known-hosts list, so the first connect to a new host does not stop for confirmation.
            config["StrictHostKeyChecking"] = "no"
            // Methods are offered in this order, so password authentication is tried before
            // keyboard-interactive and public key.
            config["PreferredAuthentications"] = "password,keyboard-interactive,publickey"
            
            // 增加压缩支持
            config["compression.s2c"] = "zlib@openssh.com,zlib,none"
            // Each list is ordered by preference, and the trailing "none" lets the session still
            // open when the server offers no zlib compression.
            config["compression.c2s"] = "zlib@openssh.com,zlib,none"
            
            session.setConfig(config)
            // The timeout is in milliseconds and is also passed to session.connect and
            // channel.connect, so the handshake and channel opening are bounded by the same value.
            session.timeout = timeout
            
            // 建立SFTP会话
            logger.d("开始SFTP会话连接，超时设置为 ${timeout}ms")
            session.connect(timeout)
            
            // 创建SFTP通道
            logger.d("SFTP会话已连接，创建SFTP通道...")
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(timeout)
            logger.d("SFTP通道已连接")
            
            // 测试连接是否工作正常
            try {
                // 尝试列出根目录以验证连接
                logger.d("测试SFTP连接 - 列出根目录")
                // Listing "/" is only a probe: its result is discarded and a failure is logged as
                // a warning without failing the connection.
                val rootEntries = channel.ls("/")
                logger.d("SFTP根目录列出成功，项目数: ${rootEntries.size}")
            } catch (e: Exception) {
                // 这个测试失败不是致命错误，只记录警告
                logger.w("无法列出SFTP根目录，但连接可能仍然有效: ${e.message}")
            }
            
            // port is stored as an Int, and createStreamSource reads it back with a nullable cast
            // that falls back to 0.
            val connectionInfo = mapOf(
                "type" to "sftp",
                "session" to session,
                "channel" to channel,
                "host" to host,
                "port" to port,
                "username" to username
            )
            
            logger.i("SFTP连接成功: $host:$port")
            connectionInfo
        } catch (e: Exception) {
            // The substring checks only choose the log text and run in order, so a message
            // containing both "auth" and "timeout" is logged as an authentication failure. Because
            // "connect" is a broad substring, most other messages that mention it are logged as a
            // refused connection.
            if (e.message?.contains("auth") == true || 
                e.message?.contains("Authentication") == true || 
                e.message?.contains("认证") == true) {
                logger.e("SFTP认证失败: 用户名或密码可能不正确", e)
            } else if (e.message?.contains("Connection refused") == true || 
                      e.message?.contains("connect") == true) {
                logger.e("SFTP连接被拒绝: 服务器可能未运行或端口错误", e)
            } else if (e.message?.contains("timeout") == true || 
                      e.message?.contains("timed out") == true) {
                logger.e("SFTP连接超时: 检查网络或防火墙设置", e)
            } else {
                logger.e("SFTP连接错误: ${e.message}", e)
            }
            null
        }
    }

    /**
     * 列出目录内容
     */
    fun listFiles(connectionInfo: Map<String, Any?>, path: String): List<Map<String, Any>>? {
        // Every failure ends in null: a missing or wrongly typed map entry, a closed session or
        // channel, or an ls error rethrown by the inner catch.
        return try {
            val channel = connectionInfo["channel"] as ChannelSftp
            val session = connectionInfo["session"] as Session
            
            // 验证连接状态
            if (!session.isConnected || !channel.isConnected) {
                logger.e("SFTP会话或通道已断开连接")
                throw Exception("SFTP连接已断开，请重新连接")
            }
            
            val fileList = mutableListOf<Map<String, Any>>()
            
            try {
                logger.d("开始列出SFTP目录内容: $path")
                val entries = channel.ls(path)
                logger.d("SFTP目录中发现 ${entries.size} 个文件/目录项")
                
                for (entry in entries) {
                    // The try is per entry, so one entry whose attributes fail is logged and
                    // skipped while the rest are still listed.
                    try {
                        val attr = entry.attrs
                        
                        // Entries named "." and ".." are always dropped, so an empty directory
                        // yields an empty list, not null.
                        if (entry.filename != "." && entry.filename != "..") {
                            val fileMap = mapOf(
                                "name" to entry.filename,
                                "path" to if (attr.isDir) {
                                    if (path.endsWith("/")) path + entry.filename + "/" 
                                    else path + "/" + entry.filename + "/"
                                } else {
                                    if (path.endsWith("/")) path + entry.filename 
                                    else path + "/" + entry.filename
                                },
                                "size" to attr.size,
                                "isDirectory" to attr.isDir,
                                "modifiedTime" to (attr.mTime * 1000L)
                            )
                            logger.d("添加SFTP项: name=${entry.filename}, isDir=${attr.isDir}, path=${fileMap["path"]}")
                            fileList.add(fileMap)
                        } else {
                            logger.d("跳过特殊目录项: ${entry.filename}")
                        }
                    } catch (e: Exception) {
                        // 记录具体项处理错误但继续处理其他文件
                        logger.e("处理SFTP文件项失败: ${entry.filename ?: "未知项"}", e)
                    }
                }
                
                logger.d("成功处理 ${fileList.size} 个SFTP文件/目录项")
            } catch (e: Exception) {
                logger.e("列出SFTP目录内容失败: ${e.message}", e)
                // Rethrown so the outer catch logs it once more and returns null.
                throw Exception("列出SFTP目录内容失败: ${e.message}")
            }
            
            fileList
        } catch (e: Exception) {
            logger.e("SFTP列出文件失败", e)
            null
        }
    }

    /**
     * 创建流媒体源
     */
    fun createStreamSource(
        connectionInfo: Map<String, Any?>,
        filePath: String
    ): StreamSource {
        // Unlike connect and listFiles, this method throws on failure instead of returning null.
        try {
            val channel = connectionInfo["channel"] as ChannelSftp
            val session = connectionInfo["session"] as Session
            
            // 从连接信息获取更多识别信息
            val host = connectionInfo["host"] as? String ?: "unknown-host"
            val port = connectionInfo["port"] as? Int ?: 0
            val username = connectionInfo["username"] as? String ?: "unknown-user"
            
            logger.d("创建SFTP媒体流: 连接=$username@$host:$port, 文件=$filePath")
            
            // 验证连接是否有效
            if (!session.isConnected) {
                logger.e("SFTP会话已断开连接")
                throw IllegalStateException("SFTP会话已断开连接，请重新连接")
            }
            
            if (!channel.isConnected) {
                // 尝试重新连接通道
                logger.e("SFTP通道已断开连接，尝试重新连接")
                try {
                    channel.connect(10000) // 使用10秒超时
                    logger.d("SFTP通道已重新连接")
                } catch (e: Exception) {
                    logger.e("重新连接SFTP通道失败，需要完全重新连接", e)
                    throw IllegalStateException("SFTP通道无法重新连接，请重新建立连接")
                }
            }
            
            // 获取文件大小
            var fileSize: Long = 0
            
            // lstat reports the path's own attributes without following a symbolic link. On
            // failure fileSize stays 0 and creation still goes on.
            try {
                val attrs = channel.lstat(filePath)
                fileSize = attrs.size
            } catch (e: Exception) {
                logger.e("获取SFTP文件大小失败: ${e.message}", e)
            }
            
            // 检查服务器返回大小
            if (fileSize <= 0) {
                logger.w("SFTP文件大小为0或无法获取，可能影响播放")
            } else {
                logger.d("SFTP文件大小: $fileSize bytes")
            }
            
            // 创建流媒体源实例
            return object : StreamSource {
                override fun getMimeType(): String = Utils.getMimeTypeFromPath(filePath)
                
                // 缓存块大小
                private val CACHE_BLOCK_SIZE = 1L * 1024 * 1024 // 1MB
                // 缓存最近请求的文件块: the bytes with the file offset they start at
                private val streamCache = LruCache<Long, Pair<Long, ByteArray>>(20) // 最多缓存20块
                
                /**
                 * Returns the size captured once at creation; it is not refreshed on later reads.
                 */
                override fun getFileSize(): Long = fileSize
                
                
                /**
                 * Paths are tried in order. First, a bounded request shorter than 1 MB may be
                 * served from the LRU cache, which holds at most 20 entries. Next, any request
                 * other than the whole file is copied through a fresh channel into a temp file.
                 * Last, the whole file, or any range whose temp-file copy failed, is streamed from
                 * the shared channel. A range ending at Long.MAX_VALUE means "to end of file".
                 */
                override fun getInputStream(range: LongRange): InputStream {
                    logger.d("SFTP获取文件流，范围: ${range.first}-${if (range.last == Long.MAX_VALUE) "END" else range.last}")
                    
                    try {
                        // 小范围请求先查缓存
                        if (range.last != Long.MAX_VALUE && range.last - range.first < CACHE_BLOCK_SIZE) {
                            // Entries are keyed by the block of the start offset of the request
                            // that filled them, so a hit needs an earlier cached read that began
                            // in the same 1 MB block.
                            val blockIndex = range.first / CACHE_BLOCK_SIZE
                            
                            // 检查数据块缓存
                            val cachedBlock = streamCache.get(blockIndex)
                            if (cachedBlock != null) {
                                // 从缓存返回数据块的子集, only when it holds every byte asked for
                                val offset = range.first - cachedBlock.first
                                val length = (range.last - range.first + 1).toInt()
                                
                                // Falls through to a fresh read when the cached bytes don't cover
                                // the range. For example, a cached block starting at 1,000,000
                                // holding 100,000 bytes serves 1,010,000..1,019,999 (offset
                                // 10,000, length 10,000), but not 1,095,000..1,104,999, since
                                // 95,000 + 10,000 > 100,000.
                                if (offset >= 0 && offset + length <= cachedBlock.second.size) {
                                    logger.d("从缓存返回SFTP数据块: 块索引=$blockIndex, 偏移=$offset, 长度=$length")
                                    return ByteArrayInputStream(cachedBlock.second, offset.toInt(), length)
                                }
                            }
                        }
                        
                        // 处理范围请求
                        if (range.first > 0 || range.last < Long.MAX_VALUE) {
                            logger.d("处理SFTP范围请求，使用临时文件")
                            
                            // The file goes in the app cache directory. deleteOnExit is a backstop
                            // for when the explicit deletes below are not reached.
                            val tempFile = File.createTempFile("sftp_", ".tmp", context.cacheDir)
                            tempFile.deleteOnExit()
                            
                            val startPos = range.first
                            // For fileSize 5000 and range 1000..MAX, endPos is 4999 and length is
                            // 4000.
                            val endPos = if (range.last == Long.MAX_VALUE) fileSize - 1 else range.last
                            val length = endPos - startPos + 1
                            
                            logger.d("SFTP范围请求: 开始=$startPos, 结束=$endPos, 长度=$length")
                            
                            try {
                                // 创建新的SFTP通道用于范围读取
                                val rangeChannel = session.openChannel("sftp") as ChannelSftp
                                rangeChannel.connect(10000) // 10秒超时
                                
                                try {
                                    // 跳过到起始位置并只读取请求的数据量
                                    val fileStream = rangeChannel.get(filePath)
                                    if (startPos > 0) {
                                        // A short skip is only logged, and reading continues from
                                        // wherever the skip stopped.
                                        val skipped = fileStream.skip(startPos)
                                        if (skipped < startPos) {
                                            logger.w("SFTP跳过字节数不足，请求=$startPos，实际=$skipped")
                                        }
                                    }
                                    
                                    // 读取请求的字节范围并写入临时文件
                                    val output = FileOutputStream(tempFile)
                                    val buffer = ByteArray(16 * 1024) // 16KB buffer
                                    var totalRead: Long = 0
                                    
                                    // The loop ends after length bytes or at end of stream, so
                                    // near the end of the file the temp file can be shorter than
                                    // length.
                                    while (totalRead < length) {
                                        val remaining = length - totalRead
                                        val readSize = minOf(buffer.size.toLong(), remaining).toInt()
                                        val read = fileStream.read(buffer, 0, readSize)
                                        
                                        // A read returning 0 also ends the copy.
                                        if (read <= 0) break
                                        
                                        output.write(buffer, 0, read)
                                        totalRead += read
                                    }
                                    
                                    output.flush()
                                    // The output is closed before readBytes below, so the cached
                                    // array holds every byte written.
                                    output.close()
                                    fileStream.close()
                                    
                                    // 读取范围较小时缓存
                                    if (length <= CACHE_BLOCK_SIZE) {
                                        // 获取临时文件内容并缓存
                                        val data = tempFile.readBytes()
                                        // The start offset is stored with the bytes so a later hit
                                        // can compute its position inside the block. Any copy of
                                        // up to 1 MB is cached, however it was requested.
                                        streamCache.put(startPos / CACHE_BLOCK_SIZE, startPos to data)
                                        logger.d("SFTP范围请求缓存: 块=${startPos / CACHE_BLOCK_SIZE}, 大小=${data.size}")
                                    }
                                    
                                    // 返回临时文件的输入流
                                    // The file is unlinked once open: the stream still reads it, and its space is freed on close.
                                    return tempFile.inputStream().also { tempFile.delete() }
                                } finally {
                                    // 确保关闭SFTP通道
                                    rangeChannel.disconnect()
                                }
                            } catch (e: Exception) {
                                // After logging, the temp file is removed and control falls
                                // through to the shared-channel path, which retries the same
                                // range.
                                logger.e("SFTP范围请求处理失败: ${e.message}", e)
                                
                                // 清理临时文件
                                try { 
                                    if (tempFile.exists()) tempFile.delete()
                                } catch (err: Exception) { /* 忽略 */ }
                                
                                // 回退到常规方法
                                logger.d("SFTP范围请求失败，回退到常规方法")
                            }
                        }
                        
                        // 常规方法
                        logger.d("使用标准SFTP get方法获取文件流")
                        // This stream starts at byte 0 of the file and is positioned by skip,
                        // using the channel from connect rather than a new one.
                        val inputStream = channel.get(filePath)
                        
                        // 如果需要，跳转到指定位置
                        if (range.first > 0) {
                            val skipped = inputStream.skip(range.first)
                            if (skipped < range.first) {
                                logger.w("SFTP标准方法跳过字节数不足，请求=${range.first}，实际=$skipped")
                            }
                        }
                        
                        // 如果指定了范围但范围请求处理失败，手动限制读取长度
                        if (range.last != Long.MAX_VALUE) {
                            // Range 100..199 gives a length of 100, so the wrapper stops the
                            // reader at the end of the range.
                            val length = range.last - range.first + 1
                            logger.d("SFTP限制流长度为: $length bytes")
                            return LimitedInputStream(inputStream, length)
                        }
            
                        return inputStream
                    } catch (e: Exception) {
                        logger.e("SFTP获取文件流失败: ${e.message}", e)
                        // Rethrown after logging so the caller sees the original exception.
                        throw e
                    }
                }
                
                
                // 限制输入流长度的包装类，保留wrappedStream引用
                inner class LimitedInputStream(private val wrappedStream: InputStream, private val maxLength: Long) : InputStream() {
                    /**
                     * Counts bytes handed out. Once it reaches maxLength, both read methods return
                     * -1 without touching the wrapped stream.
                     */
                    private var bytesRead: Long = 0
                    
                    override fun read(): Int {
                        if (bytesRead >= maxLength) return -1
                        
                        val byte = wrappedStream.read()
                        if (byte >= 0) bytesRead++
                        return byte
                    }
                    
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        if (bytesRead >= maxLength) return -1
                        
                        // Each read is capped by what remains, so with maxLength 100, bytesRead 90
                        // and len 16384 it asks for 10 bytes. Zero or -1 from the wrapped stream
                        // is passed through unchanged.
                        val bytesToRead = minOf(len, (maxLength - bytesRead).toInt())
                        val count = wrappedStream.read(b, off, bytesToRead)
                        if (count > 0) bytesRead += count
                        return count
                    }
                    
                    override fun close() {
                        // Closing the wrapper closes the underlying SFTP stream.
                        wrappedStream.close()
                    }
                }
            }
        } catch (e: Exception) {
            logger.e("创建SFTP流媒体源失败: ${e.message}", e)
            // Rethrown after logging, so callers see the same exception as from getting the
            // channel or session.
            throw e
        }
    }

    /**
     * 断开SFTP连接
     */
    fun disconnect(connectionInfo: Map<String, Any?>) {
        // The nullable casts yield null for missing or wrongly typed entries, which are then
        // skipped. The channel is closed before the session it runs over. Errors are logged but
        // never thrown to the caller.
        try {
            val channel = connectionInfo["channel"] as? ChannelSftp
            val session = connectionInfo["session"] as? Session
            
            logger.d("断开SFTP连接")
            channel?.disconnect()
            session?.disconnect()
            
            logger.i("SFTP连接已断开")
        } catch (e: Exception) {
            logger.e("断开SFTP连接失败: ${e.message}", e)
        }
    }
}
