/*
 * Wraps a WebDAV server for the rest of the module. connect builds an OkHttp-backed Sardine client
 * and proves the base URL answers a listing. It then packs the client, base URL and credentials
 * into a map that the caller keeps. listFiles and createStreamSource read that same map back by
 * its keys, so its "sardine" and "baseUrl" entries must be present and typed as connect writes
 * them. createStreamSource returns a StreamSource that sends HTTP Range requests and keeps
 * recently read slices in a 20-entry LRU cache keyed by 1 MiB block index, while getFileSize tries
 * three server queries before falling back to 10 MiB.
 */
package expo.modules.networkshare.connection

import android.content.Context
import android.util.LruCache

import com.thegrizzlylabs.sardineandroid.Sardine
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine

import expo.modules.networkshare.FileLogger
import expo.modules.networkshare.StreamSource
import expo.modules.networkshare.Utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WebDAV连接类，处理WebDAV连接、文件列表和流式传输
 */
class WebDavConnection(context: Context) {
    /**
     * Used by every method and by the stream source objects, which log through this same instance.
     */
    private val logger = FileLogger(context, "WebDavConnection")
    
    /**
     * 验证WebDAV凭据并创建连接
     */
    fun connect(host: String, path: String, username: String? = null, password: String? = null, ignoreSSLErrors: Boolean = false): Map<String, Any>? {
        // The password is left out of this line; only the target, the username and the SSL flag
        // are recorded.
        logger.d("$host, path=$path, username=$username, ignoreSSLErrors=$ignoreSSLErrors")
        
        // Any exception, whether from client setup, a bad URL or the test listing, ends in the
        // catch below and becomes a null result, so callers test for null rather than catching.
        return try {
            // 创建OkHttpClient，支持不安全连接
            val okHttpClient = if (ignoreSSLErrors && host.startsWith("https://")) {
                Utils.createUnsafeOkHttpClient()
            } else {
                // 设置超时
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
            
            // This one Sardine instance is reused through the returned map by listFiles and by
            // every stream source made from it.
            val sardine = OkHttpSardine(okHttpClient)
            
            // Credentials are set only when both parts are given; a username without a password,
            // or the reverse, leaves the client anonymous.
            if (username != null && password != null) {
                logger.d("")
                sardine.setCredentials(username, password)
            } else {
                logger.d("")
            }
            
            // 拼接基础URL
            val baseUrl = if (host.endsWith(path)) {
                host.trimEnd(*charArrayOf())
            } else {
                "$host$path".trimEnd(*charArrayOf())
            }
            logger.d("WebDAV基础URL: $baseUrl")
            
            // 测试连接能力
            logger.d("$baseUrl")
            // The listing is the connection test: an unreachable or rejecting server throws here,
            // so no map is returned for a server that has not answered once.
            val resources = sardine.list(baseUrl)
            logger.d("${resources.size}")
            
            // The cast is needed because username and password may be null in a map typed with
            // non-null values; readers must fetch those two keys with as? String, as
            // createStreamSource does.
            @Suppress("UNCHECKED_CAST")
            val connectionInfo = mapOf(
                "type" to "",
                "sardine" to sardine,
                "baseUrl" to baseUrl,
                "username" to username,
                "password" to password
            ) as Map<String, Any>
            
            logger.i("")
            
            // 将连接信息返回给调用者
            connectionInfo
        } catch (e: Exception) {
            // The cause chain is walked to its root so that errors wrapped inside a failed listing
            // also reach the log.
            logger.e("${e.message}", e)
            logger.e("${e.stackTraceToString()}")
            var cause = e.cause
            while (cause != null) {
                logger.e("${cause.javaClass.name} - ${cause.message}")
                cause = cause.cause
            }
            null
        }
    }
    
    /**
     * 列出WebDAV上的文件
     */
    fun listFiles(connectionInfo: Map<String, Any>, path: String): List<Map<String, Any>>? {
        // Declared outside the first try so that setup and listing get separate catches: a
        // malformed connection map returns null before any request is sent.
        val sardine: Sardine
        val baseUrl: String
        val fullPath: String
        
        try {
            // A missing or wrongly typed client throws here; baseUrl uses a hard cast, so a
            // non-String value throws ClassCastException, which the same catch turns into null.
            sardine = connectionInfo["sardine"] as? Sardine
                ?: throw Exception("")
            baseUrl = connectionInfo["baseUrl"] as String
            // path "docs" and "/docs" both give baseUrl + "/docs"; an empty path gives baseUrl +
            // "/".
            fullPath = if (path.startsWith("/")) {
                "$baseUrl$path"
            } else {
                "$baseUrl/$path"
            }
            logger.d("$fullPath")
        } catch (e: Exception) {
            logger.e("", e)
            return null
        }
        
        // 列出文件逻辑
        try {
            // A WebDAV listing at depth 1 includes the requested collection itself, which the loop
            // below recognises and drops.
            val resources = sardine.list(fullPath)
            logger.d("${resources.size}")
            
            val files = mutableListOf<Map<String, Any>>()
            
            // 确保fullPath以/结尾，用于比较; the URL's path, as a resource's path is a server path
            val normalizedFullPath = URL(if (fullPath.endsWith("/")) fullPath else "$fullPath/").path
            
            // Each resource has its own try, so one bad entry is logged and skipped without losing
            // the rest of the listing.
            for (resource in resources) {
                try {
                    val resourcePath = resource.path
                    
                    // 打印原始资源信息以便调试
                    logger.d("$resourcePath, name=${resource.name}, isDir=${resource.isDirectory}")
                    
                    // 1. 资源名称处理
                    val name = resource.name.removeSuffix("/")
                    
                    // 2. 跳过父目录标记
                    if (name == "." || name == "..") {
                        logger.d("$name")
                        continue
                    }
                    
                    // 3. 智能判断是否为当前目录本身
                    val isCurrentDirectoryItself = resource.isDirectory && 
                            (resource.path == normalizedFullPath || 
                             resource.path.removePrefix(baseUrl) == path || // 比较相对路径
                             (resource.path.endsWith("/") && resource.name == ""))
                            
                    if (isCurrentDirectoryItself) {
                        logger.d("${resource.path}")
                        continue
                    }
                    
                    // 4. 跳过空名称
                    if (name.isEmpty()) {
                        // Any entry with no name left after its trailing slash is removed is
                        // dropped, since no child path can be built from it.
                        logger.d("${resource.path}")
                        continue
                    }
                    
                    // 5. 重要，确保使用一致的路径格式
                    val itemPath = if (resource.isDirectory) {
                        // Paths are built from the caller's path, not the server's href, so they
                        // stay relative to baseUrl and can be passed back to listFiles or
                        // createStreamSource. With path "/docs" and name "a", a directory gives
                        // "/docs/a/" and a file gives "/docs/a".
                        if (path.endsWith("/")) "$path$name/" else "$path/$name/"
                    } else {
                        if (path.endsWith("/")) "$path$name" else "$path/$name"
                    }
                    
                    // 6. 创建文件信息映射
                    val itemInfo = mapOf(
                        "name" to name,
                        "path" to itemPath,
                        "size" to resource.contentLength,
                        "isDirectory" to resource.isDirectory,
                        "modifiedTime" to (resource.modified?.time ?: 0L)
                    )
                    
                    // modifiedTime falls back to 0 when the server sends no date, so every entry
                    // carries a Long.
                    logger.d("添加WebDAV项: name=$name, isDir=${resource.isDirectory}, path=$itemPath, size=${resource.contentLength}")
                    files.add(itemInfo)
                } catch (e: Exception) {
                    logger.e("${resource.path}", e)
                }
            }
            
            logger.d("${files.size}")
            return files
        } catch (e: Exception) {
            // A failed listing is logged and returned as null, the same result as a bad connection
            // map above.
            logger.e("${e.message}", e)
            val wrappedException = Exception("${e.message}")
            logger.e("", wrappedException)
            return null
        }
    }
    
    /**
     * 创建WebDAV文件流源
     * @param connectionInfo 连接信息包
     * @param filePath 文件路径
     * @return StreamSource 接口实现
     */
    fun createStreamSource(connectionInfo: Map<String, Any>, filePath: String): StreamSource {
        try {
            // Unlike the other methods, bad input here throws instead of returning null; the outer
            // catch logs it and rethrows.
            val baseUrl = connectionInfo["baseUrl"] as? String 
                ?: throw IllegalArgumentException("Invalid WebDAV connection")
            
            val sardine = connectionInfo["sardine"] as? Sardine
                ?: throw IllegalArgumentException("Invalid WebDAV sardine client")
            
            val username = connectionInfo["username"] as? String
            val password = connectionInfo["password"] as? String
            
            // One leading slash is dropped from filePath before joining, so "/a.mp4" and "a.mp4"
            // both give baseUrl + "/a.mp4".
            logger.d("$baseUrl")
            
            // 确保路径格式正确
            val fullPath = "$baseUrl/${filePath.removePrefix("/")}"
            logger.d("WebDAV完整URL: $fullPath")
            
            // A missing file throws IllegalArgumentException, which passes through this catch and
            // aborts; an IOException from the check itself is only logged, and the stream source
            // is still built.
            try {
                // 测试文件是否存在
                logger.d("")
                val exists = sardine.exists(fullPath)
                if (!exists) {
                    val errorMsg = "$fullPath"
                    logger.e(errorMsg)
                    throw IllegalArgumentException(errorMsg)
                }
                logger.d("")
            } catch (e: IOException) {
                logger.w("${e.message}", e)
            }
            
            // The returned object keeps its own size and cache, so each createStreamSource call
            // starts with an empty cache and an unknown size.
            return object : StreamSource {
                /**
                 * -1 marks the size as not yet fetched; getInputStream fetches it before building
                 * its first Range header.
                 */
                private var cachedFileSize: Long = -1
                
                // 创建LRU缓存用于存储文件片段: the bytes with the file offset they start at
                private val streamCache = LruCache<Long, Pair<Long, ByteArray>>(20)
                /**
                 * Cache keys are range.first divided by this size, so a request starting at
                 * 1,572,864 uses key 1, and so does any start from 1,048,576 to 2,097,151.
                 */
                private val CACHE_BLOCK_SIZE = 1024 * 1024L // 1MB缓存块
                
                override fun getInputStream(range: LongRange): InputStream {
                    try {
                        // A range.last of Long.MAX_VALUE means an open-ended request that runs to
                        // the end of the file.
                        logger.d("${range.first}-${if (range.last == Long.MAX_VALUE) "END" else range.last}")
                        
                        // 尝试从缓存中获取
                        val blockIndex = range.first / CACHE_BLOCK_SIZE
                        
                        // 如果是小范围请求，尝试从缓存中获取
                        val isSmallRequest = (range.last != Long.MAX_VALUE && 
                                             (range.last - range.first) < CACHE_BLOCK_SIZE)
                        
                        // A hit needs a bounded request shorter than one block whose bytes all lie
                        // inside the cached slice. If key 1 holds 100,000 bytes starting at
                        // 1,100,000, a request for 1,150,000..1,159,999 gives offset 50,000 and
                        // length 10,000 and is served from memory.
                        if (isSmallRequest) {
                            val cachedData = streamCache.get(blockIndex)
                            if (cachedData != null) {
                                // Only when the cache holds every byte asked for
                                val offset = range.first - cachedData.first
                                val length = (range.last - range.first + 1).toInt()
                                
                                if (offset >= 0 && offset + length <= cachedData.second.size) {
                                    logger.d("$blockIndex$offset$length")
                                    // No request is sent on a hit; the stream reads straight from
                                    // the cached array.
                                    return cachedData.second.inputStream(offset.toInt(), length)
                                }
                            }
                        }
                        
                        // 构造HTTP请求头用于范围请求
                        val headers = mutableMapOf<String, String>()
                        
                        // The size is needed only to clamp the end of the Range header, and
                        // fetching it may cost up to three requests in getFileSize.
                        if (cachedFileSize < 0) {
                            // 延迟获取文件大小
                            cachedFileSize = getFileSize()
                        }
                        
                        // 支持范围请求，不限于固定大小
                        // 只要请求的不是整个文件，就添加Range头
                        if (range.first > 0 || range.last < Long.MAX_VALUE) {
                            // Only 0..Long.MAX_VALUE skips this block and fetches the whole file
                            // with no Range header. An open end, or one past the file, is clamped
                            // to size minus one: with a 5,000,000-byte file, 4,000,000..MAX
                            // becomes bytes=4000000-4999999.
                            var endPos = range.last
                            if (endPos == Long.MAX_VALUE || endPos >= cachedFileSize) {
                                endPos = if (cachedFileSize > 0) cachedFileSize - 1 else 0
                            }
                            
                            val rangeHeader = "bytes=${range.first}-$endPos"
                            headers["Range"] = rangeHeader
                            logger.d("添加范围请求头: ${headers["Range"]}")
                        }
                        
                        // 获取WebDAV文件流
                        val stream = sardine.get(fullPath, headers)
                        logger.d("")
                        
                        // 缓存小范围请求
                        if (range.last != Long.MAX_VALUE && range.last - range.first < CACHE_BLOCK_SIZE * 2) {
                            // Bounded requests shorter than two blocks are wrapped so that the
                            // bytes read are saved; longer or open-ended requests get the raw
                            // stream and are never cached.
                            return CachingInputStream(stream, blockIndex, range)
                        }
                        
                        return stream
                    } catch (e: Exception) {
                        logger.e("${e.message}", e)
                        // Rethrown after logging, so the caller of getInputStream sees the
                        // original exception.
                        throw e
                    }
                }
                
                /**
                 * 包装原始流的缓存输入流，在块读满或关闭时将数据缓存起来
                 */
                inner class CachingInputStream(
                    private val wrappedStream: InputStream,
                    private val blockIndex: Long,
                    private val range: LongRange
                ) : InputStream() {
                    
                    /**
                     * Collects every byte the caller reads; this becomes the cached slice, and
                     * position counts those bytes.
                     */
                    private val buffer = ByteArrayOutputStream()
                    private var position = 0
                    
                    override fun read(): Int {
                        // Single-byte reads only fill the buffer; the slice is stored later, on
                        // close or by an array read that meets the condition below.
                        val b = wrappedStream.read()
                        if (b >= 0) {
                            buffer.write(b)
                            position++
                        }
                        return b
                    }
                    
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val bytesRead = wrappedStream.read(b, off, len)
                        if (bytesRead > 0) {
                            buffer.write(b, off, bytesRead)
                            position += bytesRead
                            
                            // 如果读取完整个块或已读到末尾，缓存它
                            if (position >= CACHE_BLOCK_SIZE || bytesRead < len) {
                                // A slice is stored once a full block has been read, or when a
                                // read returns fewer bytes than asked for. A later store under the
                                // same key replaces the earlier slice with the longer one.
                                val cachedBytes = buffer.toByteArray()
                                streamCache.put(blockIndex, range.first to cachedBytes)
                                logger.d("$blockIndex${cachedBytes.size}")
                            }
                        }
                        return bytesRead
                    }
                    
                    override fun close() {
                        // Closing stores whatever was read, so a caller that stops early still
                        // leaves a partial slice, tagged with range.first, for later hits.
                        if (buffer.size() > 0) {
                            streamCache.put(blockIndex, range.first to buffer.toByteArray())
                            logger.d("$blockIndex${buffer.size()}")
                        }
                        wrappedStream.close()
                    }
                }
                
                /**
                 * Only a positive stored size is reused. The lookups below run in order, and the
                 * first positive length wins.
                 */
                override fun getFileSize(): Long {
                    // 如果已缓存，直接返回
                    if (cachedFileSize > 0) {
                        return cachedFileSize
                    }
                    
                    try {
                        // 首先尝试通过列出文件获取精确大小
                        val resources = sardine.list(fullPath)
                        if (resources.isNotEmpty()) {
                            val size = resources.first().contentLength
                            logger.d("$size")
                            
                            if (size > 0) {
                                cachedFileSize = size
                                return size
                            }
                        }
                        
                        // 如果上面的方法失败，尝试通过metadata请求
                        try {
                            // 某些WebDAV服务器会在Depth:0的PROPFIND请求中返回文件大小
                            val metaResources = sardine.list(fullPath, 0)
                            // The same check at Depth 0, in its own try so that a failure here
                            // still leaves the HEAD request to run.
                            if (metaResources.isNotEmpty()) {
                                val size = metaResources.first().contentLength
                                logger.d("$size")
                                
                                if (size > 0) {
                                    cachedFileSize = size
                                    return size
                                }
                            }
                        } catch (e: Exception) {
                            logger.w("通过metadata获取WebDAV文件大小失败: ${e.message}")
                        }
                        
                        // 如果还是失败，尝试执行HEAD请求
                        try {
                            // A separate client with 10-second timeouts sends the HEAD request,
                            // taking Basic credentials from the map rather than from the Sardine
                            // client.
                            val headOkClient = OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(10, TimeUnit.SECONDS)
                                .build()
                            val request = Request.Builder()
                                .url(fullPath)
                                .head()
                            
                            if (username != null && password != null) {
                                val credential = Credentials.basic(username, password)
                                request.header("Authorization", credential)
                            }
                            
                            val response = headOkClient.newCall(request.build()).execute()
                            // Only the body is closed; the status and headers stay readable on the
                            // response object.
                            response.close()
                            if (response.isSuccessful) {
                                // A missing or non-numeric Content-Length counts as 0 and falls
                                // through to the default.
                                val contentLength = response.header("Content-Length")?.toLongOrNull() ?: 0L
                                logger.d("WebDAV文件大小(从HEAD请求): $contentLength")
                                
                                if (contentLength > 0) {
                                    cachedFileSize = contentLength
                                    return contentLength
                                }
                            }
                        } catch (e: Exception) {
                            logger.w("通过HEAD请求获取WebDAV文件大小失败: ${e.message}")
                        }
                        
                        // 如果都失败了，使用默认值10MB
                        logger.w("")
                        // When no lookup yields a positive size, 10,485,760 bytes is stored and
                        // returned, so later Range ends are clamped to that value; the catch below
                        // uses the same default when the first listing throws.
                        cachedFileSize = 10 * 1024 * 1024
                        return cachedFileSize
                    } catch (e: Exception) {
                        logger.e("${e.message}", e)
                        // 使用默认的10MB大小，适合流媒体处理
                        cachedFileSize = 10 * 1024 * 1024
                        return cachedFileSize
                    }
                }
                
                override fun getMimeType(): String {
                    // Derived from filePath alone; no request is made.
                    return Utils.getMimeTypeFromPath(filePath)
                }
            }
        } catch (e: Exception) {
            logger.e("${e.message}", e)
            throw e
        }
    }
    
    /**
     * 断开WebDAV连接，只记录断开事件
     * @param connectionInfo 连接信息
     */
    @Suppress("UNUSED_PARAMETER")
    fun disconnect(connectionInfo: Map<String, Any>) {
        // Nothing in the connection map is closed or cleared here; the call only logs.
        logger.d("")
        
        logger.i("")
    }
    

}
