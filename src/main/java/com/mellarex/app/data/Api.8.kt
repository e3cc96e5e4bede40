package com.mellarex.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class Api {

  companion object {
    /**
     * Declares UTF-8 so the string bodies built below are encoded and labelled in that charset.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
  }

  /**
   * A blank response body is replaced with "{}" so decoding sees an empty object rather than no
   * input. It still throws unless the target type can be built from no fields. Every call here
   * follows this rule.
   */
  suspend fun register(username: String, name: String, password: String): Session =
    json.decodeFromString(Session.serializer(), raw("POST", "/api/auth/register",
      obj("username" to username, "name" to name, "password" to password)
        .toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

  suspend fun saveDoc(messageId: String, text: String, rev: Int): Message =
    json.decodeFromString(Message.serializer(), raw("PUT", "/api/messages/${enc(messageId)}/doc",
      obj("text" to text, "rev" to rev).toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

  suspend fun restoreDoc(messageId: String, version: Int): Message =
    json.decodeFromString(Message.serializer(), raw("POST",
      "/api/messages/${enc(messageId)}/versions/$version/restore", null).ifBlank { "{}" })

  /**
   * The kind is always "text". No other kind can be scheduled through this call.
   */
  suspend fun schedule(to: String, text: String, sendAt: String): Scheduled =
    json.decodeFromString(Scheduled.serializer(), raw("POST", "/api/scheduled",
      obj("to" to to, "kind" to "text", "text" to text, "sendAt" to sendAt)
        .toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

  suspend fun reactStory(id: String, emoji: String, at: Double): OkResp =
    json.decodeFromString(OkResp.serializer(), raw("POST", "/api/stories/${enc(id)}/react",
      obj("emoji" to emoji, "at" to at).toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

  suspend fun report(user: String, message: String, reason: String): OkResp =
    json.decodeFromString(OkResp.serializer(), raw("POST", "/api/reports",
      obj("user" to user, "message" to message, "reason" to reason)
        .toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

  // ── group admin
  suspend fun removeMember(id: String, username: String): OkResp =
    json.decodeFromString(OkResp.serializer(),
      raw("DELETE", "/api/groups/${enc(id)}/members/${enc(username)}", null).ifBlank { "{}" })

}
