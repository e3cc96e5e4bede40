package com.mellarex.app.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Admin endpoints. Each one builds the request path, sends it through raw() and decodes
// the reply. A blank reply is decoded as "{}".
class Api {

  companion object {
    /**
     * The charset is declared explicitly, so OkHttp encodes each string body as UTF-8 and the
     * header says the same.
     */
    private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
  }

  suspend fun adminUsers(q: String): List<User> {
    val path = "/api/admin/users?q=${enc(q)}"
    return json.decodeFromString<List<User>>(raw("GET", path, null).ifBlank { "{}" })
  }

  suspend fun adminStats(): AdminStats =
    json.decodeFromString<AdminStats>(raw("GET", "/api/admin/stats", null).ifBlank { "{}" })

  suspend fun adminUser(id: String): AdminUserInfo =
    json.decodeFromString<AdminUserInfo>(raw("GET", "/api/admin/users/${enc(id)}", null).ifBlank { "{}" })

  suspend fun adminUpdateUser(id: String, vararg pairs: Pair<String, Any?>): User {
    // The pairs are spread unchanged into obj, so the PATCH body holds exactly the keys the caller
    // passes.
    val body = obj(*pairs).toString().toRequestBody(JSON_TYPE)
    return json.decodeFromString<User>(raw("PATCH", "/api/admin/users/${enc(id)}", body).ifBlank { "{}" })
  }

  suspend fun adminSignOut(id: String): OkResp =
    json.decodeFromString<OkResp>(raw("POST", "/api/admin/users/${enc(id)}/signout", null).ifBlank { "{}" })

  suspend fun adminSettings(vararg pairs: Pair<String, Any?>): OkResp {
    val body = obj(*pairs).toString().toRequestBody(JSON_TYPE)
    return json.decodeFromString<OkResp>(raw("PATCH", "/api/admin/settings", body).ifBlank { "{}" })
  }

  suspend fun adminSetReport(id: String, status: String): OkResp {
    // The body carries only the "status" field; no other report field is sent.
    val body = obj("status" to status).toString().toRequestBody(JSON_TYPE)
    return json.decodeFromString<OkResp>(raw("PATCH", "/api/admin/reports/${enc(id)}", body).ifBlank { "{}" })
  }

  suspend fun adminUpdateGroup(id: String, vararg pairs: Pair<String, Any?>): AdminGroupRow {
    val body = obj(*pairs).toString().toRequestBody(JSON_TYPE)
    return json.decodeFromString<AdminGroupRow>(raw("PATCH", "/api/admin/groups/${enc(id)}", body).ifBlank { "{}" })
  }
}
