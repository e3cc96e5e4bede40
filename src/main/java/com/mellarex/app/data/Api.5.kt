package com.mellarex.app.data

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call decodes the raw response text. A blank body is read as an empty JSON object, so object
 * results depend on how their serializer handles missing fields.
 */
class Api(
    private val baseUrl: String,
    private val onSession: (String?) -> Unit,
    private val onUnauthorized: () -> Unit = {},
) {
    // When obj yields null, the request goes out with no body. Otherwise memberIds is sent under
    // "members".
    suspend fun createGroup(name: String, memberIds: List<String>): GroupView =
        json.decodeFromString(GroupView.serializer(), raw("POST", "/api/groups", obj("name" to name, "members" to memberIds)?.let { it.toString().toRequestBody(JSON_TYPE) }).ifBlank { "{}" })

    // The password travels in the body of the DELETE request, not in the URL.
    suspend fun deleteAccount(password: String): OkResp =
        json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/me", obj("password" to password)?.let { it.toString().toRequestBody(JSON_TYPE) }).ifBlank { "{}" })

    suspend fun calls(): List<CallLog> =
        json.decodeFromString(ListSerializer(CallLog.serializer()), raw("GET", "/api/calls", null).ifBlank { "{}" })
    // The settings path is built from chatPath and followed by whatever secretQ adds for the same
    // chat.
    suspend fun chatSettings(chat: String): ChatPrefs =
        json.decodeFromString(ChatPrefs.serializer(), raw("GET", chatPath(chat) + "/settings" + secretQ(chat), null).ifBlank { "{}" })

    suspend fun deleteGroup(id: String): OkResp =
        json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/groups/${enc(id)}", null).ifBlank { "{}" })

    suspend fun deleteStory(id: String): OkResp =
        json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/stories/${enc(id)}", null).ifBlank { "{}" })

    suspend fun chats(): List<ChatRow> =
        json.decodeFromString(ListSerializer(ChatRow.serializer()), raw("GET", "/api/chats", null).ifBlank { "{}" })

    suspend fun config(): ServerConfig =
        json.decodeFromString(ServerConfig.serializer(), raw("GET", "/api/config", null).ifBlank { "{}" })

    suspend fun crash(text: String): OkResp =
        json.decodeFromString(OkResp.serializer(), raw("POST", "/api/crash", obj("text" to text)?.let { it.toString().toRequestBody(JSON_TYPE) }).ifBlank { "{}" })

    companion object {
        // Content type of every JSON request body
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
