package com.mellarex.app.data

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin wrappers over raw(): each builds a path and an optional JSON body, then decodes the
 * response text with the shared json instance. A blank response is replaced by "{}" before
 * decoding, so an empty body on an object endpoint decodes to that type's defaults rather than
 * failing on empty input. This holds only while every property of the target type has a default,
 * since kotlinx.serialization rejects a missing required field. Caller-supplied values placed in a
 * query string (before, url) pass through enc() first instead of being appended as-is.
 */
object Api {
    /** POST /api/auth/login with the given credentials; returns the session. */
    suspend fun login(username: String, password: String): Session = json.decodeFromString(
        Session.serializer(),
        raw("POST", "/api/auth/login", obj("username" to username, "password" to password)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" }
    )

    /** The signed-in user from /api/me. */
    suspend fun me(): User = json.decodeFromString(
        User.serializer(), raw("GET", "/api/me", null).ifBlank { "{}" }
    )

    /** Newest page when `before` is null, or rows older than `before`. */
    suspend fun messages(id: String, before: String?): List<Message> = json.decodeFromString(
        ListSerializer(Message.serializer()),
        raw(
            "GET",
            "${chatPath(id)}/messages" +
                (if (before == null) "" else "?before=${enc(before)}") +
                secretQ(id, before == null),
            null
        ).ifBlank { "{}" }
    )

    /** Sends a Google Play purchase token and its SKU to the server. */
    suspend fun playPurchase(token: String, sku: String): com.mellarex.app.data.PremiumStatus =
        json.decodeFromString(
            com.mellarex.app.data.PremiumStatus.serializer(),
            raw("POST", "/api/premium/play",
                obj("token" to token, "sku" to sku)?.toString()?.toRequestBody(JSON_TYPE))
                .ifBlank { "{}" }
        )

    /** Posts a story with an optional media `file`, caption, trim window
     * and music. */
    suspend fun postStory(file: String?, caption: String?, start: Double = 0.0, end: Double = 0.0, music: StoryMusic? = null): Story =
        json.decodeFromString(
            Story.serializer(),
            raw("POST", "/api/stories",
                obj(
                    "file" to file, "caption" to caption,
                    // Trim window is only sent when end > 0.
                    "start" to start.takeIf { end > 0 },
                    "end" to end.takeIf { end > 0 },
                    "music" to music?.let { json.encodeToJsonElement(StoryMusic.serializer(), it) },
                )?.toString()?.toRequestBody(JSON_TYPE)
            ).ifBlank { "{}" }
        )

    /** Fetches link metadata for `url` from the server. */
    suspend fun preview(url: String): LinkPreview = json.decodeFromString(
        LinkPreview.serializer(),
        raw("GET", "/api/preview?url=${enc(url)}", null).ifBlank { "{}" }
    )

    /** Asks the server to send a test push; `silent` requests a silent one. */
    suspend fun pushTest(silent: Boolean): com.mellarex.app.data.PushCheck =
        json.decodeFromString(
            com.mellarex.app.data.PushCheck.serializer(),
            raw("POST", "/api/push/test", obj("silent" to silent)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" }
        )

    /** Removes the push subscription for `endpoint` on the server. */
    suspend fun pushUnsubscribe(endpoint: String?): OkResp =
        json.decodeFromString(
            OkResp.serializer(),
            raw("POST", "/api/push/unsubscribe", obj("endpoint" to endpoint)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" }
        )
}
