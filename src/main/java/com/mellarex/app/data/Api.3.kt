package com.mellarex.app.data

import kotlinx.serialization.builtins.ListSerializer

// Admin endpoint calls: each builds a path, sends the request through raw() and decodes
// the JSON reply. A blank reply is decoded as an empty object.
class Api {

    suspend fun adminGroups(q: String) = json.decodeFromString(ListSerializer(AdminGroupRow.serializer()), raw("GET", "/api/admin/groups?q=" + enc(q), null).ifBlank { "{}" })
    suspend fun adminGroup(id: String) = json.decodeFromString(AdminGroupInfo.serializer(), raw("GET", "/api/admin/groups/" + enc(id), null).ifBlank { "{}" })
    /**
     * Both ids travel in the path and no body is sent, so the URL alone names the group and its
     * new owner.
     */
    suspend fun adminSetOwner(groupId: String, userId: String) = json.decodeFromString(OkResp.serializer(), raw("POST", "/api/admin/groups/" + enc(groupId) + "/owner/" + enc(userId), null).ifBlank { "{}" })
    /**
     * Drops one membership only; adminDeleteGroup uses the same group path without the members
     * segment to remove the whole group.
     */
    suspend fun adminRemoveMember(groupId: String, userId: String) = json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/admin/groups/" + enc(groupId) + "/members/" + enc(userId), null).ifBlank { "{}" })
    suspend fun adminDeleteGroup(id: String) = json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/admin/groups/" + enc(id), null).ifBlank { "{}" })
    suspend fun adminDeleteMessage(id: String) = json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/admin/messages/" + enc(id), null).ifBlank { "{}" })
    suspend fun adminDeleteUser(id: String) = json.decodeFromString(OkResp.serializer(), raw("DELETE", "/api/admin/users/" + enc(id), null).ifBlank { "{}" })
    /**
     * The status filter passes through enc() like the path ids, as the only query parameter.
     */
    suspend fun adminReports(status: String) = json.decodeFromString(ReportsResp.serializer(), raw("GET", "/api/admin/reports?status=" + enc(status), null).ifBlank { "{}" })
    suspend fun adminDaily() = json.decodeFromString(AdminDaily.serializer(), raw("GET", "/api/admin/daily", null).ifBlank { "{}" })
}
