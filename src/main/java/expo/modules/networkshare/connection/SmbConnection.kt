/*
 * Wraps jcifs SMB access for a share in three steps: connect probes the share, listFiles lists a
 * directory, and createStreamSource returns a readable media source. connect checks that the share
 * URL exists and tries to list it. On success it returns a map holding the base SmbFile plus the
 * domain, username and password strings. listFiles and createStreamSource must receive that map
 * unchanged. They rebuild NtlmPasswordAuthentication from its strings and resolve their path
 * arguments against the base URL. Failures in connect and listFiles are logged and reported as
 * null, while createStreamSource and its source rethrow them.
 */
package expo.modules.networkshare.connection

import android.content.Context
import expo.modules.networkshare.FileLogger
import expo.modules.networkshare.StreamSource
import expo.modules.networkshare.Utils
import java.io.InputStream
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

class SmbConnection(context: Context) {
  private val logger = FileLogger(context, "SmbConnection")
  /**
   * 建立SMB连接
   */
  fun connect(
    host: String,
    shareFolder: String,
    username: String? = null,
    password: String? = null,
    domain: String? = null
  ): Map<String, Any>? {
    // Null credentials become empty strings, so the authentication object and the stored map never
    // hold null.
    val actualUsername = username ?: ""
    val actualDomain = domain ?: ""
    logger.d("准备SMB连接: host=$host, shareFolder=$shareFolder, username=$username, domain=$domain")

    val actualPassword = password ?: ""

    try {
      // 创建SMB认证
      val authentication = NtlmPasswordAuthentication(actualDomain, actualUsername, actualPassword)

      // 构建SMB URL
      val cleanPath = shareFolder.trim().removePrefix("/").removeSuffix("/")
      // 注意：SMB路径格式为 smb://host/share/path/
      val smbUrl = if (cleanPath.isEmpty()) {
        "smb://$host/"
      } else {
        "smb://$host/$cleanPath/"
      }

      // 创建SmbFile对象
      val smbFile = SmbFile(smbUrl, authentication)
      // Connect timeout in milliseconds for the probe below.
      smbFile.connectTimeout = 5000

      // 尝试连接并获取目录内容以验证连接
      logger.d("尝试连接SMB: $smbUrl")
      // An auth failure here returns null. Other listing errors are only logged, so connect still
      // succeeds when the path exists but cannot be listed.
      try {
        val exists = smbFile.exists()
        if (exists) {
          logger.d("SMB路径存在, 尝试列出目录")
          try {
            // 尝试获取目录内容
            val files = smbFile.listFiles()
            // A null listing is logged as zero entries.
            logger.d("SMB目录列出成功，文件数: ${files?.size ?: 0}")
          } catch (e: SmbAuthException) {
            logger.e("SMB认证失败: ${e.message}", e)
            return null
          } catch (e: Exception) {
            logger.e("列出SMB目录失败: ${e.message}", e)
            // 继续处理
          }
        } else {
          logger.e("SMB路径不存在: $smbUrl")
          return null
        }
      } catch (e: SmbAuthException) {
        // 认证失败
        logger.e("SMB认证失败: 用户名或密码错误", e)
        return null
      } catch (e: SmbException) {
        // 其他SMB错误
        logger.e("SMB错误: ${e.message}", e)
        return null
      } catch (e: Exception) {
        logger.e("连接错误: ${e.message ?: "未知错误"}", e)
        return null
      }

      // 保存连接信息
      val connectionInfo = mapOf(
        "type" to "smb",
        "smbFile" to smbFile,
        "domain" to actualDomain,
        "username" to actualUsername,
        "password" to actualPassword
      )

      logger.d("SMB连接成功: $smbUrl")
      return connectionInfo
    } catch (e: Exception) {
      when (e) {
        is SmbAuthException -> logger.e("SMB认证失败: 用户名或密码错误", e)
        is SmbException -> logger.e("SMB错误: ${e.message}", e)
        else -> logger.e("连接错误: ${e.message ?: "未知错误"}", e)
      }
      return null
    }
  }

  /**
   * 列出SMB共享目录的文件
   */
  fun listFiles(connectionInfo: Map<String, Any>, path: String): List<Map<String, Any>>? {
    try {
      // If the map has no SmbFile under "smbFile", this cast throws, and the outer catch turns
      // that into null.
      val baseSmbFile = connectionInfo["smbFile"] as SmbFile
      logger.d("开始列出SMB文件, 路径: $path, 基本URL: ${baseSmbFile.url}")
      
      // 创建目标文件路径
      val smbFile = if (path == "/") {
        // 使用根目录
        logger.d("使用根目录")
        baseSmbFile
      } else {
        // 构建要访问的文件/目录路径
        val currentPath = baseSmbFile.url.toString()
        // 移除开头的斜杠并确保结尾有斜杠
        val cleanPath = path.removePrefix("/")
        val joinedPath = currentPath + cleanPath
        val fullPath = if (joinedPath.endsWith("/")) joinedPath else "$joinedPath/"
        logger.d("构建完整路径: $fullPath")
        
        try {
          // 创建新的认证信息
          val domain = connectionInfo["domain"] as? String ?: ""
          val username = connectionInfo["username"] as? String ?: ""
          val password = connectionInfo["password"] as? String ?: ""
          logger.d("使用认证: domain=$domain, username=$username")
          val auth = NtlmPasswordAuthentication(domain, username, password)
          SmbFile(fullPath, auth)
        } catch (e: Exception) {
          logger.e("创建SmbFile路径失败: $fullPath", e)
          // The replacement message only reaches the log, because the outer catch returns null.
          throw Exception("SMB路径无效: $path")
        }
      }

      // 检查路径是否存在和是否是目录
      try {
        val exists = smbFile.exists()
        if (!exists) {
          logger.e("SMB路径不存在: ${smbFile.url}")
          throw Exception("SMB路径不存在: $path")
        }
        
        logger.d("SMB路径存在: ${smbFile.url}")
        
        if (!smbFile.isDirectory) {
          logger.e("SMB路径不是目录: ${smbFile.url}")
          throw Exception("SMB路径不是目录: $path")
        }
        
        logger.d("SMB路径是一个目录，准备列出内容")
      } catch (e: SmbAuthException) {
        logger.e("SMB认证失败: ${e.message}", e)
        // 抛出友好的认证错误消息
        throw Exception("SMB认证失败: 用户名或密码错误")
      } catch (e: Exception) {
        // This catch also receives the exceptions thrown just above for missing or non-directory
        // paths. Any message containing "认证", "auth" or "password" is reported as an
        // authentication failure, and every other exception is rethrown unchanged.
        if (e.message?.contains("认证") == true || e.message?.contains("auth") == true || e.message?.contains("password") == true) {
          // 处理认证相关错误
          logger.e("SMB认证相关错误: ${e.message}", e)
          throw Exception("SMB认证失败: 用户名或密码错误")
        } else {
          // 其他错误
          logger.e("SMB访问路径失败: ${e.message}", e)
          throw e
        }
      }

      val result = mutableListOf<Map<String, Any>>()
      try {
        logger.d("开始列出SMB目录内容: ${smbFile.url}")
        val files = smbFile.listFiles() ?: arrayOf()
        logger.d("SMB目录中发现 ${files.size} 个文件/目录")

        for (file in files) {
          try {
            // Directory names come back with a trailing "/", which is stripped here so the name
            // can be rebuilt into a path below.
            val fileName = file.name.removeSuffix("/")
            // 过滤掉一些特殊目录
            if (fileName == "." || fileName == "..") {
              logger.d("跳过特殊目录项: $fileName")
              continue
            }

            val fileInfo = mutableMapOf<String, Any>()
            fileInfo["name"] = fileName

            // 构建正确的文件路径
            val filePath = if (file.isDirectory) {
              // 目录路径确保结尾有斜杠
              if (path.endsWith("/")) "$path$fileName/" else "$path/$fileName/"
            } else {
              // 文件路径不需要斜杠
              if (path.endsWith("/")) "$path$fileName" else "$path/$fileName"
            }
            
            fileInfo["path"] = filePath
            fileInfo["size"] = file.length()
            fileInfo["isDirectory"] = file.isDirectory
            fileInfo["modifiedTime"] = file.lastModified()

            logger.d("添加SMB项: name=$fileName, isDir=${file.isDirectory}, path=$filePath, size=${file.length()}")
            result.add(fileInfo)
          } catch (e: Exception) {
            // A failure on one entry drops only that entry; the rest are still returned.
            logger.e("处理SMB文件信息失败: ${file.name}", e)
            // 继续处理其他文件
          }
        }

        logger.d("成功处理 ${result.size} 个SMB文件/目录")
        return result
      } catch (e: SmbAuthException) {
        logger.e("列出SMB目录内容时认证失败: ${e.message}", e)
        throw Exception("SMB认证失败: 用户名或密码错误")
      } catch (e: Exception) {
        logger.e("列出SMB目录内容失败: ${e.message}", e)
        // Every exception ends in the outer catch, so callers see only null and never this
        // message.
        throw Exception("列出SMB目录内容失败: ${e.message}")
      }
    } catch (e: Exception) {
      logger.e("SMB列出文件失败", e)
      return null
    }
  }

  /**
   * 创建流式媒体数据源
   */
  fun createStreamSource(connectionInfo: Map<String, Any>, filePath: String): StreamSource {
    val smbFile = connectionInfo["smbFile"] as SmbFile
    val normalizedFilePath = filePath.trim('/')

    // 获取完整的SMB文件路径
    val filePathString = smbFile.path + normalizedFilePath

    // 创建认证信息
    val domain = connectionInfo["domain"] as? String ?: ""
    val username = connectionInfo["username"] as? String ?: ""
    val password = connectionInfo["password"] as? String ?: ""

    val auth = NtlmPasswordAuthentication(domain, username, password)

    // 此处直接验证路径有效性
    try {
      val testFile = SmbFile(filePathString, auth)
      // Existence is checked once, here. Later reads open the file again on their own and can
      // still fail.
      if (!testFile.exists()) {
        throw IllegalArgumentException("SMB文件不存在: $filePathString")
      }
    } catch (e: Exception) {
      logger.e("检查SMB文件失败: $filePathString", e)
      throw e
    }

    // 创建一个统一的流数据源
    return object : StreamSource {
      override fun getInputStream(range: LongRange): InputStream {
        try {
          // 每次获取流时创建新的SmbFile
          val refreshedSmbFile = SmbFile(filePathString, auth)
          val inputStream = refreshedSmbFile.inputStream

          // 移动到指定位置
          if (range.first > 0) {
            // Only the start of the range is applied here. MediaStreamServer stops after the range's length.
            inputStream.skip(range.first)
          }

          return inputStream
        } catch (e: Exception) {
          // Failures are rethrown, so the request fails instead of giving an empty stream.
          logger.e("获取SMB文件流失败: ${e.message}", e)
          throw e
        }
      }

      override fun getFileSize(): Long {
        try {
          // 每次获取大小时创建新的SmbFile
          val refreshedSmbFile = SmbFile(filePathString, auth)
          // The size is read from the server on every call rather than cached.
          return refreshedSmbFile.length()
        } catch (e: Exception) {
          logger.e("获取SMB文件大小失败: ${e.message}", e)
          // Failures are rethrown rather than reported as an empty file.
          throw e
        }
      }

      override fun getMimeType(): String {
        // The MIME type is derived from the caller's filePath as given; trimming slashes would not
        // change its extension.
        return Utils.getMimeTypeFromPath(filePath)
      }
    }
  }
}
