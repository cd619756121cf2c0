// The program's start for a reader. Under Robolectric it launches MainActivity from the manifest,
// gives NetworkShareModule an AppContext over the activity as Expo would, and calls the module's
// functions by name as the app's JavaScript would. Run it with the README's command:
//   kind host port share-or-path user password folder file range...
// kind is smb, smb2, sftp, webdav or webdavs (https with ignoreSSLErrors); "-" is an empty value;
// each range is a Range header value such as bytes=100-199. STREAM_PORT sets the stream's port.
import android.content.Intent
import com.solvimex.deeplayer.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.networkshare.NetworkShareModule
import expo.modules.networkshare.NetworkShareView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

fun main(args: Array<String>) {
    // Robolectric loads the run in its own class loader, so the arguments go by a system property.
    System.setProperty("example.args", args.joinToString("\n"))
    val result = JUnitCore().run(ExampleRun::class.java)
    result.failures.forEach { println("example failed: ${it.exception}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

class Fetched(val status: Int, val headers: Map<String, String>, val body: ByteArray)

/** One GET of the URL, with a Range header when one is given. */
fun fetch(url: String, range: String? = null): Fetched {
    val connection = URL(url).openConnection() as HttpURLConnection
    range?.let { connection.setRequestProperty("Range", it) }
    val status = connection.responseCode
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    val body = stream?.use { it.readBytes() } ?: ByteArray(0)
    val headers = listOf("Content-Type", "Content-Range", "Content-Length", "Transfer-Encoding")
        .mapNotNull { name -> connection.getHeaderField(name)?.let { name to it } }.toMap()
    connection.disconnect()
    return Fetched(status, headers, body)
}

/** Launches the activity that the manifest's launcher intent names. */
fun launchApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: throw IllegalStateException("no launcher activity in the manifest")
    val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(activityClass, launch).setup().get()
}

/** The module registered on an AppContext over the launched activity, as Expo does. */
fun launchModule(): AppContext = AppContext(launchApp()).apply { registerModule(NetworkShareModule()) }

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val args = System.getProperty("example.args").split("\n").map { if (it == "-") "" else it }
        if (args.size < 8) {
            println("usage: kind host port share-or-path user password folder file [range...]")
            return
        }
        val (kind, host, port, share, user, password) = args
        val (folder, file) = args.subList(6, 8)
        val app = launchModule()
        fun call(name: String, vararg values: Any?) = app.callFunction("NetworkShare", name, *values)

        val id = when (kind) {
            "smb" -> call("connectSMB", "$host:$port", share, user, password, null)
            "smb2" -> call("connectSMBV2", host, share, port.toInt(), user, password, null, 30000)
            "sftp" -> call("connectSFTP", host, port.toInt(), user, password, 30000)
            "webdav" -> call("connectWebDAV", "http://$host:$port", share, user, password, false)
            "webdavs" -> call("connectWebDAV", "https://$host:$port", share, user, password, true)
            else -> throw IllegalArgumentException("unknown kind $kind")
        } as String?
        if (id == null) {
            println("connect failed")
            return
        }
        println("connected: $id")

        val files = call("listFiles", id, folder) as List<*>?
        if (files == null) println("listing $folder failed")
        files?.forEach {
            val entry = it as Map<*, *>
            println("  ${entry["name"]}  size=${entry["size"]}  folder=${entry["isDirectory"]}  path=${entry["path"]}")
        }

        val streamPort = System.getenv("STREAM_PORT")?.toInt() ?: 18080
        val url = try {
            call("startStream", id, file, streamPort) as String
        } catch (e: Exception) {
            println("startStream failed: $e")
            return
        }
        println("stream: $url")
        for (range in listOf(null) + args.drop(8)) {
            val fetched = fetch(url, range)
            println("GET ${range ?: "whole"}: status=${fetched.status} ${fetched.headers}" +
                " received=${fetched.body.size} first=${fetched.body.take(16).joinToString(" ") { "%02x".format(it) }}")
        }

        val view = app.createView("NetworkShare", mapOf("url" to url)) as NetworkShareView
        println("view url: ${view.webView.url}")
        call("stopStream")
        call("disconnect", id)
        println("disconnected")
    }
}

private operator fun <T> List<T>.component6() = this[5]
