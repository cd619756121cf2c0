/*
 * Drives FileLogger against the app's files directory under Robolectric. Each logger writes to
 * logs/network_share_<day>.log and to Logcat. Errors reach the file at once, while debug, info and
 * warn lines wait until flushPeriodically. Old day files are pruned when a logger starts, and a
 * file past five megabytes sends writes to a new file beside it.
 */
package expo.modules.networkshare

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logs = File(context.filesDir, "logs")
    /**
     * Built the way the tests expect the logger to name today's file.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    private val todayFile = File(logs, "network_share_$today.log")

    @Test
    fun writesEveryLineToLogAndTodaysFile() {
        val logger = FileLogger(context, "Tag")
        logger.e("boom", IllegalStateException("bad state"))
        // An error reaches the file at once, with its stack.
        val afterError = todayFile.readText()
        assertTrue(afterError.contains("[ERROR] Tag: boom: bad state\njava.lang.IllegalStateException: bad state"))
        assertTrue(afterError.contains("at expo.modules.networkshare.FileLoggerTest"))

        logger.d("dee")
        logger.i("eye")
        logger.w("double", RuntimeException("why"))
        // Still buffered, because only the error above forced a write.
        assertFalse(todayFile.readText().contains("dee"))
        logger.flushPeriodically()
        val flushed = todayFile.readText()
        listOf("[DEBUG] Tag: dee", "[INFO] Tag: eye", "[WARN] Tag: double: why").forEach { assertTrue(it, flushed.contains(it)) }
        // A warning keeps the throwable's message in the file but not its stack.
        assertFalse(flushed.contains("java.lang.RuntimeException"))
        // Logcat gets the bare message of each of the four calls, without the throwable text that
        // the file adds.
        assertEquals(4, ShadowLog.getLogsForTag("Tag").count { it.msg in setOf("boom", "dee", "eye", "double") })

        logger.close()
        FileLogger(context, "Again").e("second start")
        val appended = todayFile.readText()
        assertTrue(appended.startsWith(flushed))
        // close leaves a marker line in the file, and the next logger appends after it rather than
        // truncating.
        assertTrue(appended.contains("----- 应用关闭"))
        assertTrue(appended.contains("[ERROR] Again: second start"))
    }

    @Test
    fun keepsFiveOldFilesAtStart() {
        logs.mkdirs()
        // Modification times of 1 to 7 days after the epoch make file 1 the oldest and file 7 the
        // newest, whatever the names say.
        val old = (1..7).map { day ->
            File(logs, "network_share_2024010$day.log").apply { writeText("old"); setLastModified(day * 86_400_000L) }
        }
        FileLogger(context, "Tag")
        // With seven old files at start, the two oldest go, five stay, and today's file is
        // created.
        assertEquals(listOf(false, false, true, true, true, true, true), old.map { it.exists() })
        assertTrue(todayFile.exists())
    }

    @Test
    fun rotatesPastFiveMegabytes() {
        val logger = FileLogger(context, "Tag")
        // 6 × 1024 × 1024 = 6291456 bytes, past the five-megabyte limit.
        RandomAccessFile(todayFile, "rw").use { it.setLength(6L * 1024 * 1024) }
        logger.e("after rotation")
        // Today's file is left at exactly that size; the entry went to the rotated file, whose
        // name adds a six-digit suffix.
        assertEquals(6L * 1024 * 1024, todayFile.length())
        val rotated = logs.listFiles()!!.single { it != todayFile }
        assertTrue(rotated.name.matches(Regex("network_share_${today}_\\d{6}\\.log")))
        assertTrue(rotated.readText().contains("日志轮转"))
        assertTrue(rotated.readText().contains("[ERROR] Tag: after rotation"))

        // A start on a day whose file is already past the limit writes to a new file too.
        rotated.delete()
        FileLogger(context, "Later").e("new start")
        assertEquals(6L * 1024 * 1024, todayFile.length())
        assertTrue(logs.listFiles()!!.single { it != todayFile }.readText().contains("[ERROR] Later: new start"))
    }
}
