package com.mellarex.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object Api {

    suspend fun viewStory(storyId: String): OkResp {
        val r = raw("POST", "/api/stories/" + enc(storyId) + "/view", null)
        // A blank response body is decoded as an empty JSON object instead of failing.
        return json.decodeFromString<OkResp>(if (r.isBlank()) "{}" else r)
    }

    /** Secret chat ids carry an "s~" prefix; the server takes them as a plain id plus ?secret=1. */
    private fun chatPath(cid: String): String = "/api/chats/" + enc(cid.removePrefix("s~"))
    /**
     * Pass first = false when the path already has a query string, so "&" is used instead of "?".
     */
    private fun secretQ(cid: String, first: Boolean = true): String = if (cid.startsWith("s~")) (if (first) "?" else "&") + "secret=1" else ""

    /** Upload a file as multipart form data with the given name and MIME type. */
    suspend fun upload(f: File, name: String, mime: String): FileRef {
        // The limit is 15 × 1024 × 1024 = 15,728,640 bytes, checked before any request is built.
        if (f.length() > 15 * 1024 * 1024) throw ApiError("Files can be up to 15 MB.")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, f.asRequestBody(mime.toMediaType())).build()
        return json.decodeFromString<FileRef>(raw("POST", "/api/files", body))
    }

    /** Stream a URL to `out`. */
    suspend fun download(url: String, out: File) = withContext(Dispatchers.IO) {
        // Relative paths get the server base prepended; the "http" prefix also matches "https".
        val full = if (url.startsWith("http")) url else "${Prefs.serverUrl}$url"
        val builder = Request.Builder().url(full)
        // The bearer token is attached only when scheme, host and port all match the server, so
        // absolute links to other hosts never receive it.
        if (isServerUrl(full)) builder.header("Authorization", "Bearer ${Prefs.token}")
        client.newCall(builder.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError("Download failed (${resp.code})")
            out.outputStream().use { os -> resp.body!!.byteStream().copyTo(os) }
        }
        Unit
    }

    private fun isServerUrl(url: String): Boolean {
        // A URL that fails to parse, or an unparseable server setting, counts as foreign and gets
        // no token.
        val target = url.toHttpUrlOrNull() ?: return false
        val server = "${Prefs.serverUrl}".toHttpUrlOrNull() ?: return false
        return target.scheme == server.scheme && target.host == server.host && target.port == server.port
    }

    @Serializable data class LinkPreview(val url: String = "", val title: String = "", val description: String = "", val image: String = "", val site: String = "")

    @Serializable data class ReadsResp(val reads: Map<String, String> = emptyMap())

}
