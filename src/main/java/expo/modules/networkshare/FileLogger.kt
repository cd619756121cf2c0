/*
 * Mirrors each log message to Android's system log and, when a context is given, appends it to a
 * text file under the app's files directory, or its cache directory as a fallback. The init block
 * picks the directory, prunes old files, chooses the day's file name and opens an appending
 * writer. Every later write goes through writeToFile, which first calls checkFileSize to rotate to
 * a fresh file once the current one passes 5 MB. logFile and logWriter are the shared state: once
 * logWriter is null, file output stays off for the rest of the instance while system logging goes
 * on.
 */
package expo.modules.networkshare

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 文件日志助手类，将日志同时写入系统日志和文件 */
class FileLogger(private val context: Context?, private val tag: String) {

  /**
   * Both stay null when file logging is off; writeToFile tests logWriter and checkFileSize tests
   * logFile.
   */
  private var logFile: File? = null
  private var logWriter: BufferedWriter? = null
  private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

  // 日志文件最大大小 (5MB)
  private val maxLogSize = 5 * 1024 * 1024
  // 最多保留5个日志文件
  private val maxLogFiles = 5

  /** 初始化日志文件 */
  init {
    // run with return@run lets each failed setup step stop early, leaving both fields null so only
    // the system log is used.
    run {
      if (context == null) {
        logFile = null
        logWriter = null
        return@run
      }

      // 尝试创建日志目录，失败则使用缓存目录
      var logDir: File? = null
      try {
        logDir = File(context.filesDir, "logs")
        if (!logDir.exists()) {
          val created = logDir.mkdirs()
          if (!created) {
            Log.w(tag, "创建日志目录失败，尝试使用缓存目录")
            // 尝试使用缓存目录
            val cacheDir = File(context.cacheDir, "logs")
            if (!cacheDir.exists()) {
              cacheDir.mkdirs()
            }
            // If the cache directory cannot be made either, logDir keeps the uncreated files path,
            // so opening the writer below throws and its catch turns file logging off.
            if (cacheDir.exists()) {
              logDir = cacheDir
            } else {
              Log.e(tag, "创建缓存日志目录也失败，禁用文件日志")
            }
          }
        }
      } catch (e: Exception) {
        Log.e(tag, "创建日志目录异常: ${e.message}", e)
        logDir = null
      }

      if (logDir == null) {
        logFile = null
        logWriter = null
        return@run
      }

      // 清理旧日志文件
      try {
        // Pruning runs before today's file is picked; with 7 matching files the 2 oldest are
        // deleted, and a failure here does not stop setup.
        cleanupOldLogs(logDir)
      } catch (e: Exception) {
        Log.e(tag, "清理旧日志文件失败: ${e.message}", e)
      }

      // 安全地创建日志文件
      val dateStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
      try {
        logFile = File(logDir, "network_share_${dateStr}.log")

        // 如果日志文件太大，创建新文件
        if (logFile?.exists() == true && (logFile?.length() ?: 0) > maxLogSize) {
          val timeText = SimpleDateFormat("HHmmss", Locale.getDefault()).format(Date())
          logFile = File(logDir, "network_share_${dateStr}_$timeText.log")
        }

        // 检查文件是否可写
        if (logFile?.canWrite() == false) {
          // 文件可能存在但不可写，尝试创建一个新的
          if (logFile?.exists() ?: false) {
            Log.w(tag, "日志文件不可写，创建新文件")
            val timeText = SimpleDateFormat("HHmmss", Locale.getDefault()).format(Date())
            logFile = File(logDir, "network_share_${dateStr}_${timeText}_new.log")
          }
        }

        // Append mode keeps earlier runs' lines in the same day's file.
        logWriter = BufferedWriter(FileWriter(logFile, true))

        // 写入日志开始标记
        val timestamp = dateFormat.format(Date())
        logWriter?.write("\n----- 应用启动 $timestamp -----\n")
        logWriter?.flush()

        Log.i(tag, "日志文件初始化: ${logFile?.absolutePath}")
      } catch (e: Exception) {
        Log.e(tag, "初始化日志文件失败: ${e.message}", e)
        // 禁用文件日志
        logFile = null
        logWriter = null
      }
    }
  }

  /** 清理旧的日志文件 */
  private fun cleanupOldLogs(logDir: File) {
    try {
      val logFiles =
              logDir
                      .listFiles { file ->
                        file.name.startsWith("network_share_") && file.name.endsWith(".log")
                      }
      // sortBy sorts the array in place, oldest modification time first, so the loop below deletes
      // from the front.
      logFiles?.sortBy { it.lastModified() }
      // 如果文件数量超过限制，删除最旧的文件
      if (logFiles != null && logFiles.size > maxLogFiles) {
        // Deletes size minus 5 files; the result of delete is not checked.
        for (i in 0 until (logFiles.size - maxLogFiles)) {
          val file = logFiles[i]
          Log.i(tag, "删除旧日志文件: ${file.name}")
          file.delete()
        }
      }
    } catch (e: Exception) {
      Log.e(tag, "清理旧日志文件失败", e)
    }
  }

  /** 检查日志文件大小，如果过大则进行轮转 */
  private fun checkFileSize() {
    if (logFile == null) {
      return
    }

    try {
      // Measured on the file's length on disk, so lines still in the writer's buffer are not
      // counted yet.
      if (logFile!!.length() > maxLogSize) {
        // 关闭当前writer
        try {
          logWriter?.close()
        } catch (e: Exception) {
          Log.e(tag, "关闭旧日志文件失败", e)
        }

        // 创建新的日志文件
        val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val logDir = logFile?.parentFile

        // 确保日志目录存在
        if (logDir == null || !logDir.exists()) {
          Log.e(tag, "日志目录不存在，无法轮转日志文件")
          return
        }

        try {
          // The name includes seconds, so it differs from the day-only name the init block uses.
          logFile = File(logDir, "network_share_${dateStr}.log")
          logWriter = BufferedWriter(FileWriter(logFile, true))

          // 写入新文件标记
          val timestamp = dateFormat.format(Date())
          logWriter?.write("\n----- 日志轮转 $timestamp -----\n")
          logWriter?.flush()

          Log.i(tag, "日志文件轮转: ${logFile?.absolutePath}")
        } catch (e: Exception) {
          Log.e(tag, "创建新日志文件失败", e)
          // 尝试禁用文件日志
          logFile = null
          logWriter = null
        }
      }
    } catch (e: Exception) {
      Log.e(tag, "日志文件轮转失败", e)
      // 确保不再尝试写入文件
      logFile = null
      logWriter = null
    }
  }

  /**
   * 写入调试日志
   *
   * @param message 日志消息
   */
  fun d(message: String) {
    // 同时写入系统日志和文件
    Log.d(tag, message)
    // A failed file write is reported only to the system log; the caller never sees an exception.
    try {
      writeToFile("DEBUG", message)
    } catch (e: Exception) {
      // 确保写入文件失败不会影响应用程序
      Log.e(tag, "写入DEBUG日志到文件失败: ${e.message}", e)
    }
  }

  /**
   * 写入错误日志
   *
   * @param message 日志消息
   * @param throwable 异常
   */
  fun e(message: String, throwable: Throwable? = null) {
    // 同时写入系统日志和文件
    Log.e(tag, message, throwable)
    try {
      // Error entries carry the throwable's message and full stack trace, while w adds only the
      // message.
      writeToFile("ERROR", if (throwable != null) "$message: ${throwable.message}\n${throwable.stackTraceToString()}" else message)
    } catch (e: Exception) {
      // 确保写入文件失败不会影响应用程序
      Log.e(tag, "写入ERROR日志到文件失败: ${e.message}", e)
    }
  }

  /**
   * 写入信息日志
   *
   * @param message 日志消息
   */
  fun i(message: String) {
    // 同时写入系统日志和文件
    Log.i(tag, message)
    try {
      writeToFile("INFO", message)
    } catch (e: Exception) {
      // 确保写入文件失败不会影响应用程序
      Log.e(tag, "写入INFO日志到文件失败: ${e.message}", e)
    }
  }

  /**
   * 写入警告日志
   *
   * @param message 日志消息
   * @param throwable 异常
   */
  fun w(message: String, throwable: Throwable? = null) {
    // 同时写入系统日志和文件
    Log.w(tag, message, throwable)
    try {
      writeToFile("WARN", if (throwable != null) "$message: ${throwable.message}" else message)
    } catch (e: Exception) {
      // 确保写入文件失败不会影响应用程序
      Log.e(tag, "写入WARN日志到文件失败: ${e.message}", e)
    }
  }

  /**
   * 写入日志到文件
   *
   * @param level 日志级别
   * @param message 日志消息
   */
  private fun writeToFile(level: String, message: String) {
    // Null means file logging is off; returning here also skips the size check.
    if (logWriter == null) {
      return
    }

    try {
      // Rotation may replace the writer or set it to null, hence the second null check.
      checkFileSize() // 检查文件大小，如果超过限制则轮转

      if (logWriter != null) {
        val timestamp = dateFormat.format(Date())
        logWriter?.write("$timestamp [$level] $tag: $message\n")

        // 错误日志立即刷新到文件
        if (level == "ERROR") {
          // Only ERROR lines are flushed at once; others wait in the buffer until
          // flushPeriodically, a rotation or close.
          logWriter?.flush()
        }
      }
    } catch (e: IOException) {
      Log.e(tag, "写入日志文件失败: ${e.message}", e)
      // 关闭可能已损坏的writer
      try {
        logWriter?.close()
      } catch (ex: Exception) {
        // 忽略关闭错误
      }
      logWriter = null
    }
  }

  /** 定期刷新日志 */
  fun flushPeriodically() {
    try {
      // Does nothing when file logging is off.
      logWriter?.flush()
    } catch (e: IOException) {
      Log.e(tag, "定期刷新日志失败", e)
    }
  }

  /** 关闭日志写入器 */
  fun close() {
    try {
      val timestamp = dateFormat.format(Date())
      logWriter?.write("\n----- 应用关闭 $timestamp -----\n")
      logWriter?.flush()
      // The writer is closed but stays assigned, so a later write throws inside writeToFile, which
      // then drops it.
      logWriter?.close()
    } catch (e: IOException) {
      Log.e(tag, "关闭日志文件失败", e)
    }
  }
}
