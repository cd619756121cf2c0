// Stand-in for sardine-android's DavResource (not served by any registry reached here): one
// response of a PROPFIND. path is the path of the resource's URL, decoded; name its last segment.
package com.thegrizzlylabs.sardineandroid

import java.util.Date

class DavResource(
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val contentLength: Long,
    val modified: Date?
)
