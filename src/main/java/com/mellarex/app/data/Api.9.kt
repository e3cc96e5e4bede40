package com.mellarex.app.data

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every call goes through raw with a method and a path whose ids and query values pass through
 * enc. A blank response body is replaced by "{}" before decoding. The boolean setters send POST to
 * turn a flag on and DELETE to turn it off.
 */
class Api {

    companion object {
        /**
         * Parsed once and shared by every JSON body. Since it names utf-8, OkHttp's toRequestBody
         * encodes the body text as UTF-8 and sends this exact Content-Type.
         */
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /** The agenda of delayed messages pending in a conversation. */
    suspend fun scheduled(chat: String): List<Scheduled> =
        json.decodeFromString(ListSerializer(Scheduled.serializer()),
            raw("GET", "/api/scheduled?chat=" + enc(chat), null).ifBlank { "{}" })

    // MARK: - Users
    suspend fun search(q: String): List<User> =
        json.decodeFromString(ListSerializer(User.serializer()),
            raw("GET", "/api/users/search?q=" + enc(q), null).ifBlank { "{}" })

    // MARK: - Groups
    suspend fun setAdmin(id: String, userId: String, make: Boolean): GroupView =
        json.decodeFromString(GroupView.serializer(),
            raw(if (make) "POST" else "DELETE", "/api/groups/" + enc(id) + "/admins/" + enc(userId), null).ifBlank { "{}" })

    // MARK: - Block
    suspend fun setBlock(userId: String, block: Boolean): User =
        json.decodeFromString(User.serializer(),
            raw(if (block) "POST" else "DELETE", "/api/blocks/" + enc(userId), null).ifBlank { "{}" })

    // MARK: - Account
    suspend fun setKey(pub: String): User =
        json.decodeFromString(User.serializer(),
            raw("PUT", "/api/me/key", obj("pub" to pub)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" })

    /** Update our privacy flags. */
    suspend fun setPrivacy(vararg flags: Pair<String, Any?>): User =
        json.decodeFromString(User.serializer(),
            raw("PATCH", "/api/me/privacy", obj(*flags)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" })

    // MARK: - Chat prefs
    suspend fun setTimer(chatId: String, timer: Int): ChatPrefs =
        json.decodeFromString(ChatPrefs.serializer(),
            raw("PATCH", chatPath(chatId) + "/settings" + secretQ(chatId),
                obj("timer" to timer)?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" })

    // MARK: - Shared links
    /** Share one of our own messages. */
    suspend fun share(id: String, title: String, who: String?, editors: List<String>?, until: Int, notify: Boolean): Message =
        json.decodeFromString(Message.serializer(),
            raw("POST", "/api/messages/" + enc(id) + "/share",
                obj("title" to title, "who" to who, "editors" to editors, "until" to until, "notify" to notify)
                    ?.toString()?.toRequestBody(JSON_TYPE)).ifBlank { "{}" })

}
