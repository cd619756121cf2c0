/*
 * Exposes network shares to the app's JavaScript as the module NetworkShare. Each connect function
 * builds a connection object of its kind and calls its connect. When that returns an info map, the
 * object's calls over that map are wrapped in a Share and stored under a random UUID, and the
 * caller passes that id back to listFiles, startStream and disconnect. startStream turns one file
 * of a share into a StreamSource and serves it from a single local MediaStreamServer, and the view
 * loads a URL such as the stream's into its WebView.
 */
package expo.modules.networkshare

import com.hierynomus.smbj.SMBClient
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.networkshare.connection.SftpConnection
import expo.modules.networkshare.connection.SmbConnection
import expo.modules.networkshare.connection.SmbConnectionV2
import expo.modules.networkshare.connection.WebDavConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络共享模块：JS 通过连接 id 使用各类连接，并通过本地服务器播放文件
 */
class NetworkShareModule : Module() {
    /**
     * A live connection: the info that its class's connect returned, joined to that class's calls.
     */
    private class Share(
        val listFiles: (String) -> List<Map<String, Any>>?,
        val createStreamSource: (String) -> StreamSource,
        val disconnect: () -> Unit = {}
    )

    /**
     * Read on each use, so a lost React context fails only the call that needs it, with
     * IllegalArgumentException.
     */
    private val context get() = requireNotNull(appContext.reactContext) { "React context lost" }
    /**
     * Keyed by the UUIDs that keep hands out; an entry leaves only through disconnect.
     */
    private val shares = ConcurrentHashMap<String, Share>()
    /**
     * At most one server at a time; each startStream replaces it.
     */
    private var streamServer: MediaStreamServer? = null

    /** Keeps the share and returns its id, or null when connect returned null. */
    private fun keep(share: Share?): String? =
        share?.let { UUID.randomUUID().toString().also { id -> shares[id] = share } }

    /**
     * An unknown id, including one already disconnected, throws instead of giving null.
     */
    private fun share(id: String) = shares[id] ?: throw IllegalArgumentException("未知连接: $id")

    override fun definition() = ModuleDefinition {
        Name("NetworkShare")

        // The Share keeps the default empty disconnect, so disconnecting this kind only forgets
        // the id.
        AsyncFunction("connectSMB") { host: String, shareFolder: String, username: String?, password: String?, domain: String? ->
            val smb = SmbConnection(context)
            keep(smb.connect(host, shareFolder, username, password, domain)?.let { info ->
                Share({ smb.listFiles(info, it) }, { smb.createStreamSource(info, it) })
            })
        }

        AsyncFunction("connectSMBV2") { host: String, shareFolder: String, port: Int, username: String?, password: String?, domain: String?, timeout: Int ->
            val smb = SmbConnectionV2(context)
            keep(smb.connect(host, shareFolder, port, username, password, domain, timeout)?.let { info ->
                Share({ smb.listFiles(info, it) }, { smb.createStreamSource(info, it) }, { (info["client"] as SMBClient).close() })
            })
        }

        AsyncFunction("connectSFTP") { host: String, port: Int, username: String, password: String, timeout: Int ->
            val sftp = SftpConnection(context)
            keep(sftp.connect(host, port, username, password, timeout)?.let { info ->
                Share({ sftp.listFiles(info, it) }, { sftp.createStreamSource(info, it) }, { sftp.disconnect(info) })
            })
        }

        AsyncFunction("connectWebDAV") { host: String, path: String, username: String?, password: String?, ignoreSSLErrors: Boolean ->
            val webDav = WebDavConnection(context)
            keep(webDav.connect(host, path, username, password, ignoreSSLErrors)?.let { info ->
                Share({ webDav.listFiles(info, it) }, { webDav.createStreamSource(info, it) }, { webDav.disconnect(info) })
            })
        }

        // Passes on the connection's null, as for a folder that does not exist.
        AsyncFunction("listFiles") { id: String, path: String ->
            share(id).listFiles(path)
        }

        // setStreamSource takes effect only on start, so the server is stopped and started again.
        AsyncFunction("startStream") { id: String, filePath: String, port: Int ->
            val source = share(id).createStreamSource(filePath)
            // Reached only after createStreamSource, so a missing file throws while the running
            // stream is left as it was.
            streamServer?.stop()
            streamServer = MediaStreamServer(context, port).apply {
                setStreamSource(source)
                // The returned URL always names the loopback address and /stream, whatever the
                // file or the share.
                start()
            }
            "http://127.0.0.1:$port/stream"
        }

        AsyncFunction("stopStream") { ->
            streamServer?.stop()
        }

        // An unknown id is ignored here, unlike in listFiles and startStream.
        AsyncFunction("disconnect") { id: String ->
            shares.remove(id)?.disconnect?.invoke()
        }

        View(NetworkShareView::class) {
            // Each new url prop reloads the WebView with that address.
            Prop("url") { view: NetworkShareView, url: String ->
                view.webView.loadUrl(url)
            }
        }
    }
}
