package com.mellarex.app.data

import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Low-level request returning raw text; throws [ApiError] with the server's message. */
internal suspend fun apiRaw(path: String, body: RequestBody?, method: String): String {
    val req = Request.Builder()
        .url(Api.base + path)
        .apply { Api.token?.let { header("Authorization", "Bearer $it") } }
        .method(method, body ?: if (method == "GET") null else "{}".toRequestBody(Api.JSON_TYPE))
        .build()
    val resp = try {
        Api.http.newCall(req).execute()
    } catch (e: IOException) {
        throw ApiError("Can’t reach Veep. Check your connection.")
    }
    resp.use {
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // The error body may be missing, non-JSON or blank; then a generic message is used.
            val msg = runCatching { json.decodeFromString<ErrorResp>(text).error }.getOrNull()
            throw ApiError(msg?.takeIf { it.isNotBlank() } ?: "Something went wrong.", resp.code)
        }
        return text
    }
}
