package com.mellarex.app.data

import kotlinx.serialization.decodeFromString
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class Api {
    companion object {
        /**
         * OkHttp encodes a String body in the charset named here, so every request body goes out
         * as UTF-8.
         */
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    // Every call below reads a blank response body as an empty JSON object.

    suspend fun startSecret(chatId: String): Message {
        val text = raw("POST", "/api/chats/${enc(chatId)}/secret", null)
        // Decoding "{}" succeeds only if every field of Message can be left out of the JSON;
        // otherwise a blank reply throws here.
        return json.decodeFromString<Message>(if (text.isBlank()) "{}" else text)
    }

    suspend fun stories(): StoriesResp {
        val text = raw("GET", "/api/stories", null)
        return json.decodeFromString<StoriesResp>(if (text.isBlank()) "{}" else text)
    }

    // Ownership transfer.
    suspend fun transferOwner(id: String, targetUserId: String): GroupView {
        // The safe calls leave the body null when obj returns null, and raw then gets no body.
        val body = obj("to" to targetUserId)?.toString()?.toRequestBody(JSON_TYPE)
        val text = raw("POST", "/api/groups/${enc(id)}/owner", body)
        return json.decodeFromString<GroupView>(if (text.isBlank()) "{}" else text)
    }

    // Scheduled messages.
    suspend fun unschedule(id: String): OkResp {
        val text = raw("DELETE", "/api/scheduled/${enc(id)}", null)
        return json.decodeFromString<OkResp>(if (text.isBlank()) "{}" else text)
    }

    suspend fun unshare(messageId: String): Message {
        val text = raw("DELETE", "/api/messages/${enc(messageId)}/share", null)
        return json.decodeFromString<Message>(if (text.isBlank()) "{}" else text)
    }

    /**
     * The pairs are spread into obj as given, so an empty call passes it no pairs.
     */
    suspend fun updateGroup(id: String, vararg fields: Pair<String, Any?>): GroupView {
        val body = obj(*fields)?.toString()?.toRequestBody(JSON_TYPE)
        val text = raw("PATCH", "/api/groups/${enc(id)}", body)
        return json.decodeFromString<GroupView>(if (text.isBlank()) "{}" else text)
    }

    // Profile: the caller's own editable fields.
    suspend fun updateMe(vararg fields: Pair<String, Any?>): User {
        val body = obj(*fields)?.toString()?.toRequestBody(JSON_TYPE)
        val text = raw("PATCH", "/api/me", body)
        return json.decodeFromString<User>(if (text.isBlank()) "{}" else text)
    }

    suspend fun user(id: String): User {
        val text = raw("GET", "/api/users/${enc(id)}", null)
        return json.decodeFromString<User>(if (text.isBlank()) "{}" else text)
    }
}
