/*
 * Opens an SMB share with the smbj library, confirms it can be listed, and returns a map holding
 * the client, connection, session, share and effective credentials. listFiles and
 * createStreamSource read only the DiskShare back out of that map under the "share" key, so
 * connect must succeed first and its map must be kept. connect and listFiles log failures and
 * return null, while createStreamSource and its stream methods log and rethrow. Share-relative
 * paths are made by trimming slashes, and listed entries get child paths built from the caller's
 * original path. No method in this class closes the client after a successful connect.
 */
package expo.modules.networkshare.connection

import android.content.Context

import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.transport.TransportException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare

import expo.modules.networkshare.FileLogger
import expo.modules.networkshare.StreamSource
import expo.modules.networkshare.Utils

import java.io.InputStream
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * SMB连接实现
 */
class SmbConnectionV2(context: Context) {
    private val logger = FileLogger(context, "SmbConnectionV2")

    /**
     * 连接到SMB服务器并访问指定共享
     */
    fun connect(
        host: String,
        shareFolder: String,
        port: Int = SMBClient.DEFAULT_PORT,
        username: String? = null,
        password: String? = null,
        domain: String? = null,
        timeout: Int = 30000
    ): Map<String, Any?>? {
        logger.d("准备SMB连接: host=$host, port=$port, shareFolder=$shareFolder, username=$username, domain=$domain")
        // Closed on every failed connect, which also closes its connection and session.
        var smbClient: SMBClient? = null
        
        // Any exception before the map is returned, including from connect or authenticate,
        // reaches the outer catch, which turns it into a log message and returns null.
        try {
            // 创建配置
            val config = SmbConfig.builder()
                .withTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .withSoTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .withSecurityProvider(BCSecurityProvider())
                .build()
            
            // The one timeout value sets both the request timeout and the socket read timeout, so
            // the default 30000 gives 30 seconds for each.
            smbClient = SMBClient(config)
            
            // Missing credentials fall back to fixed values: domain and password become empty
            // strings and the username becomes "Guest".
            val effectiveDomain = domain ?: ""
            val effectiveUsername = username ?: "Guest"
            val effectivePassword = password ?: ""
            
            // 创建认证上下文
            val authContext = AuthenticationContext(effectiveUsername, effectivePassword.toCharArray(), effectiveDomain)
            
            // 连接到SMB服务器
            logger.d("尝试连接到SMB服务器: $host:$port")
            val connection = smbClient.connect(host, port)
            
            // 认证会话
            logger.d("尝试SMB认证: username=${effectiveUsername}, domain=${effectiveDomain}")
            // A rejected login throws SMBApiException here, which the outer catch logs as an
            // authentication failure when its status names ACCESS_DENIED.
            val session = connection.authenticate(authContext)
            
            // 连接到指定共享
            val shareName = shareFolder.trim().removePrefix("/").removeSuffix("/")
            // Whitespace and one leading and one trailing slash are removed first, so " /media/ "
            // becomes "media", while "/" alone leaves nothing and is rejected here.
            if (shareName.isEmpty()) {
                logger.e("必须提供有效的共享文件夹名称")
                smbClient.close()
                return null
            }
            
            logger.d("尝试连接到共享: $shareName")
            // The safe cast gives null when the share is not a disk share, for example a pipe or
            // printer share, and that case is then rejected like a failed share connection.
            val diskShare = session.connectShare(shareName) as? DiskShare
            
            if (diskShare == null) {
                logger.e("无法连接到共享文件夹: $shareName")
                smbClient.close()
                return null
            }
            
            // 验证连接 - 尝试列出根目录
            try {
                logger.d("尝试列出根目录以验证连接")
                // The returned list is thrown away; only the call matters, because it proves the
                // session can read the share root.
                diskShare.list("")
                logger.d("目录列表成功, 共享可访问")
            } catch (e: Exception) {
                logger.e("列出共享目录失败: ${e.message}", e)
                smbClient.close()
                
                // Both branches return null; an access-denied status only adds an extra log line.
                if (e is SMBApiException && e.status.toString().contains("ACCESS_DENIED")) {
                    logger.e("SMB访问被拒绝，可能是认证问题")
                    return null
                }
                
                return null
            }
            
            // 保存连接信息供后续使用
            val connectionInfo = mapOf(
                "type" to "smb",
                "client" to smbClient,
                "connection" to connection,
                "session" to session,
                "share" to diskShare,
                "domain" to effectiveDomain,
                "username" to effectiveUsername,
                "password" to effectivePassword
            )
            
            logger.d("SMB连接成功: $host/$shareName")
            return connectionInfo
            
        } catch (e: Exception) {
            // The status name is matched as text, so a status such as STATUS_ACCESS_DENIED is
            // reported as a wrong username or password.
            val errorMessage = when (e) {
                is SMBApiException -> {
                    if (e.status.toString().contains("ACCESS_DENIED")) {
                        "SMB认证失败: 用户名或密码错误"
                    } else {
                        "SMB API错误: ${e.message}"
                    }
                }
                is TransportException -> {
                    "SMB传输错误: ${e.message}"
                }
                else -> {
                    "连接错误: ${e.message ?: "未知错误"}"
                }
            }
            logger.e(errorMessage, e)
            // smbClient is still null if the failure came from building the config, hence the safe
            // call.
            smbClient?.close()
            return null
        }
    }
    
    /**
     * 列出SMB上指定路径的文件和目录
     */
    fun listFiles(connectionInfo: Map<String, Any?>, path: String): List<Map<String, Any>>? {
        try {
            // A missing or wrong "share" entry makes this cast throw, which the outer catch turns
            // into a null result.
            val diskShare = connectionInfo["share"] as DiskShare
            
            logger.d("开始列出SMB文件, 路径: $path")
            
            // 特殊处理根路径
            val normalizedPath = normalizePath(path)
            logger.d("规范化路径: $normalizedPath")
            
            // 确保路径存在
            if (!diskShare.folderExists(normalizedPath)) {
                logger.e("SMB路径不存在: $normalizedPath")
                return null
            }
            
            // 列出目录内容
            val smbFiles = try {
                logger.d("开始列出SMB目录内容: $normalizedPath")
                val files = diskShare.list(normalizedPath)
                logger.d("SMB目录中发现 ${files.size} 个文件/目录")
                files
            } catch (e: SMBApiException) {
                // Both branches return null; the status check only chooses the log message.
                if (e.status.toString().contains("ACCESS_DENIED")) {
                    logger.e("列出SMB目录内容时认证失败: ${e.message}", e)
                    return null
                } else {
                    logger.e("列出SMB目录内容失败: ${e.message}", e)
                    return null
                }
            } catch (e: Exception) {
                logger.e("列出SMB目录内容失败: ${e.message}", e)
                return null
            }
            
            val result = mutableListOf<Map<String, Any>>()
            
            for (smbFile in smbFiles) {
                try {
                    val fileName = smbFile.fileName
                    
                    // 跳过特殊目录项
                    if (fileName == "." || fileName == "..") {
                        logger.d("跳过特殊目录项: $fileName")
                        continue
                    }
                    
                    val fileMap = mutableMapOf<String, Any>()
                    fileMap["name"] = fileName
                    
                    val isDir = isDirectory(smbFile.fileAttributes)
                    // The child path uses the caller's path, not the trimmed one: with path
                    // "/docs", file "a.mp4" becomes "/docs/a.mp4" and folder "sub" becomes
                    // "/docs/sub/".
                    val filePath = buildPath(path, fileName, isDir)
                    fileMap["path"] = filePath
                    
                    // endOfFile is the byte length the server reports, also stored for
                    // directories.
                    val size = smbFile.endOfFile
                    fileMap["size"] = size
                    fileMap["isDirectory"] = isDir
                    
                    // 获取修改时间，如果为null则使用默认值
                    val modifiedTime = try {
                        // A missing or unconvertible last-write time is stored as 0.
                        smbFile.lastWriteTime?.toEpochMillis() ?: 0L
                    } catch (e: Exception) {
                        0L
                    }
                    fileMap["modifiedTime"] = modifiedTime
                    
                    logger.d("添加SMB项: name=$fileName, isDir=$isDir, path=$filePath, size=$size")
                    result.add(fileMap)
                    
                } catch (e: Exception) {
                    logger.e("处理SMB文件信息失败: ${smbFile.fileName}", e)
                }
            }
            
            logger.d("成功处理 ${result.size} 个SMB文件/目录")
            return result
            
        } catch (e: Exception) {
            logger.e("SMB列出文件失败", e)
            return null
        }
    }
    
    /**
     * 创建用于读取SMB文件的流源
     */
    fun createStreamSource(connectionInfo: Map<String, Any?>, filePath: String): StreamSource {
        // This cast sits outside the try, so a bad connection map throws straight to the caller
        // without a log line.
        val diskShare = connectionInfo["share"] as DiskShare
        val normalizedPath = normalizePath(filePath)
        
        try {
            // A missing file throws IllegalArgumentException before any stream source is built;
            // the catch only logs and rethrows it.
            if (!diskShare.fileExists(normalizedPath)) {
                throw IllegalArgumentException("SMB文件不存在: $normalizedPath")
            }
        } catch (e: Exception) {
            logger.e("检查SMB文件失败: $normalizedPath", e)
            throw e
        }
        
        return object : StreamSource {
            /**
             * Each call opens a new file handle, so several ranges can be read at once, and each
             * returned stream must be closed to release its handle.
             */
            override fun getInputStream(range: LongRange): InputStream {
                try {
                    // 参数：文件路径, 访问权限, 文件属性, 共享访问, 创建处置, 创建选项
                    val file = diskShare.openFile(
                        normalizedPath, 
                        EnumSet.of(AccessMask.GENERIC_READ),  // 读取权限
                        null,  // 文件属性,null表示使用默认
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), // 共享访问
                        SMB2CreateDisposition.FILE_OPEN,  // 如果文件不存在则打开失败
                        null  // 创建选项
                    )
                    
                    val stream = file.inputStream
                    
                    // 跳过范围起始之前的字节
                    if (range.first > 0) {
                        // Only the start of the range is applied, and the stream then runs to end
                        // of file; MediaStreamServer sends only the range's length. The single skip
                        // call's return value is not checked.
                        stream.skip(range.first)
                    }
                    
                    // 返回一个包装流，负责关闭资源
                    return object : InputStream() {
                        override fun read(): Int = stream.read()
                        override fun read(b: ByteArray): Int = stream.read(b)
                        override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
                        override fun skip(n: Long): Long = stream.skip(n)
                        override fun available(): Int = stream.available()
                        
                        override fun close() {
                            try {
                                stream.close()
                                file.close()
                            } catch (e: Exception) {
                                logger.e("关闭SMB文件流失败: ${e.message}", e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.e("获取SMB文件流失败: ${e.message}", e)
                    // Any open or seek failure is rethrown, so the request fails instead of
                    // giving zero bytes.
                    throw e
                }
            }
            
            override fun getFileSize(): Long {
                try {
                    // The size is fetched from the server on each call rather than cached, so it
                    // reflects the file's current length.
                    val fileInfo = diskShare.getFileInformation(normalizedPath)
                    return fileInfo.standardInformation.endOfFile
                } catch (e: Exception) {
                    logger.e("获取SMB文件大小失败: ${e.message}", e)
                    // A failed size lookup is rethrown rather than reported as an empty file.
                    throw e
                }
            }
            
            override fun getMimeType(): String {
                // The MIME type comes from the caller's filePath as given, not the trimmed path.
                return Utils.getMimeTypeFromPath(filePath)
            }
        }
    }
    
    /**
     * 规范化路径，处理根目录情况
     */
    private fun normalizePath(path: String): String {
        // Every leading and trailing slash is removed while inner ones stay, so "//a/b/" becomes
        // "a/b".
        return path.trim('/')
    }
    
    /**
     * 构建文件路径
     */
    private fun buildPath(parentPath: String, fileName: String, isDirectory: Boolean): String {
        // A slash is added only when missing, so "/docs" and "/docs/" give the same child paths.
        val basePath = if (parentPath.endsWith("/")) parentPath else "$parentPath/"
        return if (isDirectory) "$basePath$fileName/" else "$basePath$fileName"
    }
    
    /**
     * 判断是否是目录
     */
    private fun isDirectory(fileAttributes: Long): Boolean {
        // Only the directory bit is tested, so other attribute bits such as hidden or archive do
        // not change the result.
        return (fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
    }
    
}
