package com.mellarex.app.data

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blank replies decode as "{}", so response types need defaults for every field, or decoding
 * throws.
 */
class Api {
    // Earlier versions of a message. GET /api/messages/{id}/versions.
    suspend fun docVersions(id: String): List<DocVersion> =
        json.decodeFromString(ListSerializer(DocVersion.serializer()),
            raw("GET", "/api/messages/${enc(id)}/versions", null).ifBlank { "{}" })

    // Turns off secret mode for a chat.
    suspend fun endSecret(chatId: String): OkResp =
        json.decodeFromString(OkResp.serializer(),
            raw("DELETE", "/api/chats/${enc(chatId)}/secret", null).ifBlank { "{}" })

    suspend fun fcmSubscribe(fcmToken: String): OkResp {
        // If obj returns null, the request goes out with no body.
        val body = obj("token" to fcmToken)?.toString()?.toRequestBody(JSON_TYPE)
        return json.decodeFromString(OkResp.serializer(),
            raw("POST", "/api/push/fcm", body).ifBlank { "{}" })
    }

    suspend fun group(id: String): GroupView =
        json.decodeFromString(GroupView.serializer(),
            raw("GET", "/api/groups/${enc(id)}", null).ifBlank { "{}" })

    /**
     * Only the reads list is returned; the rest of the response is dropped.
     */
    suspend fun groupReads(id: String) =
        json.decodeFromString(ReadsResp.serializer(),
            raw("GET", "/api/groups/${enc(id)}/reads", null).ifBlank { "{}" }).reads

    suspend fun ice(): IceResp = json.decodeFromString(IceResp.serializer(),
        raw("GET", "/api/ice", null).ifBlank { "{}" })

    /**
     * A reset sends POST to issue a new code; otherwise GET fetches the current one from the same
     * path.
     */
    suspend fun invite(groupId: String, reset: Boolean): CodeResp =
        json.decodeFromString(CodeResp.serializer(),
            raw(if (reset) "POST" else "GET", "/api/groups/${enc(groupId)}/invite", null).ifBlank { "{}" })

    // Preview of the group behind an invite code.
    suspend fun invitePreview(code: String): InvitePreview =
        json.decodeFromString(InvitePreview.serializer(),
            raw("GET", "/api/join/${enc(code)}", null).ifBlank { "{}" })

    suspend fun join(code: String): GroupView =
        json.decodeFromString(GroupView.serializer(),
            raw("POST", "/api/join/${enc(code)}", null).ifBlank { "{}" })

}
