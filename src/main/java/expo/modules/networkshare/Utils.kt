/*
 * Helpers shared by the connection classes: a file's MIME type taken from its extension, and an
 * OkHttpClient for servers whose SSL errors the user chose to ignore, with a 15 s connect timeout
 * and a 30 s read timeout.
 */
package expo.modules.networkshare

import android.annotation.SuppressLint
import android.webkit.MimeTypeMap
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * 连接类共用的工具方法
 */
object Utils {
    // Player formats that MimeTypeMap lacks, or maps to another kind (it calls .ass AAC audio).
    private val mimeTypes = mapOf(
        "ass" to "text/x-ssa", "ssa" to "text/x-ssa",
        "rmvb" to "application/vnd.rn-realmedia-vbr", "ape" to "audio/x-ape"
    )

    /**
     * 根据文件扩展名获取MIME类型，未知时返回 application/octet-stream
     */
    fun getMimeTypeFromPath(path: String): String {
        // Only the last path segment is searched for a dot, so "/v1.0/README" gives "" and ends at
        // application/octet-stream, while "/电影/Ep 1.MKV" gives "mkv".
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The module's own table is checked first, so "ass" yields text/x-ssa rather than
        // MimeTypeMap's answer.
        return mimeTypes[extension]
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    /**
     * 创建信任所有证书和主机名的OkHttpClient，仅用于用户选择忽略SSL错误的服务器
     */
    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    fun createUnsafeOkHttpClient(): OkHttpClient {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAll), SecureRandom())
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
