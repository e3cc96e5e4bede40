package com.mellarex.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object Api {

    /** Base URL, no trailing slash. */
    val base: String = "https://backend.example".trimEnd('/')

    /** Session token held in memory. */
    @Volatile var token: String? = null

    private val JSON_MT = "application/json".toMediaType()

    /**
     * One client shared by all calls, so connections are pooled.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Build a JSON request body from sparse key/value pairs (null values omitted). */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
        // List items are stringified, so numbers arrive as strings and a null item becomes "null".
        for ((k, v) in pairs) when (v) {
            null -> {}
            is String -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
            is JsonElement -> put(k, v)
            is List<*> -> putJsonArray(k) { for (x in v) add(JsonPrimitive(x.toString())) }
            else -> put(k, v.toString())
        }
    }

    suspend fun companion(cfg: CompanionCfg, turns: List<CompanionTurn>): String {
        val body = buildJsonObject {
            put("role", cfg.role); put("name", cfg.name); put("style", cfg.style)
            put("messages", json.encodeToJsonElement(ListSerializer(CompanionTurn.serializer()), turns))
        }.toString().toRequestBody(JSON_MT)
        val text = raw("POST", "/api/companion/reply", body)
        // A blank reply is decoded as an empty object. That yields defaults, or throws if the type
        // has required fields.
        return json.decodeFromString(TextResp.serializer(), text.ifBlank { "{}" }).text
    }

    suspend fun setPinned(pinned: List<String>): User {
        val body = buildJsonObject { putJsonArray("pinned") { for (p in pinned) add(JsonPrimitive(p)) } }
            .toString().toRequestBody(JSON_MT)
        val text = raw("PATCH", "/api/me", body)
        return json.decodeFromString(User.serializer(), text.ifBlank { "{}" })
    }

    suspend fun translate(texts: List<String>, lang: String): Translated {
        val body = buildJsonObject {
            putJsonArray("texts") { for (t in texts) add(JsonPrimitive(t)) }
            put("lang", lang)
        }.toString().toRequestBody(JSON_MT)
        val text = raw("POST", "/api/translate", body)
        return json.decodeFromString(Translated.serializer(), text.ifBlank { "{}" })
    }

    /** Absolute URL for an uploaded file. */
    fun fileUrl(id: String): String = "$base/api/files/$id"
    suspend fun addMembers(id: String, ids: List<String>): GroupView {
        val body = obj("ids" to ids).toString().toRequestBody(JSON_MT)
        // Only the path id is URL-encoded; the member ids travel in the JSON body as they are.
        val text = raw("POST", "/api/groups/${enc(id)}/members", body)
        return json.decodeFromString(GroupView.serializer(), text.ifBlank { "{}" })
    }

    // --- rewarded ad ---

    /** Asks the server for a ticket to redeem once the ad has been watched. */
    suspend fun adStart(): Ticket {
        // The null body makes raw send an empty JSON body, since this is a POST.
        val text = raw("POST", "/api/premium/ad/start", null)
        return json.decodeFromString(Ticket.serializer(), text.ifBlank { "{}" })
    }

    /**
     * Takes the ticket returned by adStart.
     */
    suspend fun adDone(ticket: String): PremiumStatus {
        val body = obj("ticket" to ticket).toString().toRequestBody(JSON_MT)
        val text = raw("POST", "/api/premium/ad/done", body)
        return json.decodeFromString(PremiumStatus.serializer(), text.ifBlank { "{}" })
    }

    // --- transport ---

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Runs one request on the IO dispatcher and returns the response text. */
    private suspend fun raw(method: String, path: String, body: RequestBody?): String =
        withContext(Dispatchers.IO) {
            // OkHttp rejects POST/PATCH/PUT without a body, so send an empty one.
            val payload = body ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(JSON_MT)
            // The token is read once per call, and the header is sent only while it is non-null.
            val request = Request.Builder()
                .url(base + path)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .method(method, payload)
                .build()
            // execute() blocks, which is why raw switches to the IO dispatcher; use closes the
            // response on both paths.
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The body is read before the status check so the response is fully consumed. On
                // failure only the status code is kept, and the server's error text is dropped.
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                text
            }
        }

}
