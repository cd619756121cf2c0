// Stand-in for sardine-android's Sardine interface (sardine-android is served by no registry reached
// here), with only what WebDavConnection calls. OkHttpSardine beside it does the work.
package com.thegrizzlylabs.sardineandroid

import java.io.InputStream

interface Sardine {
    fun setCredentials(username: String, password: String)

    /** PROPFIND with Depth 1: the resource itself, then its members. */
    fun list(url: String): List<DavResource>

    fun list(url: String, depth: Int): List<DavResource>

    fun exists(url: String): Boolean

    /** GET with the given headers; the body's stream. An HTTP error status throws. */
    fun get(url: String, headers: Map<String, String>): InputStream
}
