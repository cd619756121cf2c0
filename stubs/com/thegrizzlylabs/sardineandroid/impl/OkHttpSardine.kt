// Stand-in for sardine-android's OkHttpSardine (not served by any registry reached here): a small
// WebDAV client over OkHttp with only what WebDavConnection calls. Basic credentials are sent with
// every request.
package com.thegrizzlylabs.sardineandroid.impl

import com.thegrizzlylabs.sardineandroid.DavResource
import com.thegrizzlylabs.sardineandroid.Sardine
import java.io.IOException
import java.io.InputStream
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element

class OkHttpSardine(private val client: OkHttpClient) : Sardine {
    private var credentials: String? = null

    override fun setCredentials(username: String, password: String) {
        // The header is sent up front on every request, whereas sardine-android's two-argument
        // setCredentials answers a 401 challenge through an OkHttp authenticator and only then
        // sends the credentials.
        credentials = Credentials.basic(username, password)
    }

    override fun list(url: String): List<DavResource> = list(url, 1)

    override fun list(url: String, depth: Int): List<DavResource> {
        val body = PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType())
        execute(request(url).method("PROPFIND", body).header("Depth", depth.toString())).use { response ->
            val document = DocumentBuilderFactory.newInstance()
                .apply { isNamespaceAware = true }
                .newDocumentBuilder()
                .parse(response.body!!.byteStream())
            val responses = document.getElementsByTagNameNS(DAV, "response")
            return (0 until responses.length).map { resource(response.request.url, responses.item(it) as Element) }
        }
    }

    override fun exists(url: String): Boolean =
        client.newCall(request(url).head().build()).execute().use { response ->
            when {
                response.isSuccessful -> true
                response.code == 404 -> false
                else -> throw IOException("HEAD $url: HTTP ${response.code}")
            }
        }

    override fun get(url: String, headers: Map<String, String>): InputStream {
        val request = request(url)
        headers.forEach { (name, value) -> request.header(name, value) }
        return execute(request).body!!.byteStream()
    }

    private fun request(url: String): Request.Builder {
        val request = Request.Builder().url(url)
        credentials?.let { request.header("Authorization", it) }
        return request
    }

    private fun execute(request: Request.Builder): Response {
        val response = client.newCall(request.build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("${response.request.method} ${response.request.url}: HTTP ${response.code}")
        }
        return response
    }

    private fun resource(requestUrl: HttpUrl, response: Element): DavResource {
        val href = response.getElementsByTagNameNS(DAV, "href").item(0).textContent.trim()
        val url = requestUrl.resolve(href) ?: throw IOException("Bad href: $href")
        val modified = prop(response, "getlastmodified")?.textContent?.trim()?.let {
            runCatching { Date.from(ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()) }.getOrNull()
        }
        return DavResource(
            path = "/" + url.pathSegments.joinToString("/"),
            name = url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "",
            isDirectory = prop(response, "resourcetype")?.getElementsByTagNameNS(DAV, "collection")?.length?.let { it > 0 } == true,
            contentLength = prop(response, "getcontentlength")?.textContent?.trim()?.toLongOrNull() ?: 0L,
            modified = modified
        )
    }

    /** The property from the response's propstat with status 200; others carry no values. */
    private fun prop(response: Element, name: String): Element? {
        val propstats = response.getElementsByTagNameNS(DAV, "propstat")
        for (i in 0 until propstats.length) {
            val propstat = propstats.item(i) as Element
            val status = propstat.getElementsByTagNameNS(DAV, "status").item(0)?.textContent ?: ""
            if (!status.contains(" 200")) continue
            val found = propstat.getElementsByTagNameNS(DAV, name)
            if (found.length > 0) return found.item(0) as Element
        }
        return null
    }

    private companion object {
        const val DAV = "DAV:"
        const val PROPFIND_BODY = """<?xml version="1.0" encoding="utf-8"?>
<D:propfind xmlns:D="DAV:"><D:prop><D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>"""
    }
}
