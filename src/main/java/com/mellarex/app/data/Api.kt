package com.mellarex.app.data

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Lenient JSON for server payloads. */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
    // Nulls for non-nullable fields fall back to their declared defaults.
    coerceInputValues = true
    isLenient = true
}

object Api {

    /** The placeholder server host, used while Prefs.serverUrl is unset. */
    const val HOST = "https://backend.example"

    /** Base URL, no trailing slash: Prefs.serverUrl when set (see Prefs), else HOST. */
    @Volatile var base: String = HOST
        set(v) { field = v.trimEnd('/') }

    /** Session token held in memory. */
    @Volatile var token: String? = null

    private val JSON_MT = "application/json".toMediaType()

    /**
     * Content type of every other JSON request body. Since it names utf-8, OkHttp's toRequestBody
     * encodes the body text as UTF-8 and sends this exact Content-Type.
     */
    private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

    /** Lower-case username of the news bot, whose shared posts read as "a news recap". */
    const val NEWSBOT = "newsbot"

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


    // Admin endpoint calls: each builds a path, sends the request through raw() and decodes
    // the JSON reply. A blank reply is decoded as an empty object.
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
    /** Wipes all groups, assets, reports and media; accounts remain. The admin's password confirms it. */
    suspend fun systemReset(password: String) = json.decodeFromString(OkResp.serializer(), raw("POST", "/api/admin/reset", obj("password" to password).toString().toRequestBody(JSON_TYPE)).ifBlank { "{}" })

    // Admin endpoints. Each one builds the request path, sends it through raw() and decodes
    // the reply. A blank reply is decoded as "{}".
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

    /*
     * Each call decodes the raw response text. A blank body is read as an empty JSON object, so object
     * results depend on how their serializer handles missing fields.
     */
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

    /*
     * Blank replies decode as "{}", so response types need defaults for every field, or decoding
     * throws.
     */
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

    /*
     * Thin wrappers over raw(): each builds a path and an optional JSON body, then decodes the
     * response text with the shared json instance. A blank response is replaced by "{}" before
     * decoding, so an empty body on an object endpoint decodes to that type's defaults rather than
     * failing on empty input. This holds only while every property of the target type has a default,
     * since kotlinx.serialization rejects a missing required field. Caller-supplied values placed in a
     * query string (before, url) pass through enc() first instead of being appended as-is.
     */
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

    /*
     * Every call goes through raw with a method and a path whose ids and query values pass through
     * enc. A blank response body is replaced by "{}" before decoding. The boolean setters send POST to
     * turn a flag on and DELETE to turn it off.
     */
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

    suspend fun viewStory(storyId: String): OkResp {
        val r = raw("POST", "/api/stories/" + enc(storyId) + "/view", null)
        // A blank response body is decoded as an empty JSON object instead of failing.
        return json.decodeFromString<OkResp>(if (r.isBlank()) "{}" else r)
    }

    /** Secret chat ids carry an "s~" prefix; the server takes them as a plain id plus ?secret=1. */
    private fun chatPath(cid: String): String = "/api/chats/" + enc(cid.removePrefix("s~"))
    /**
     * Pass first = false when the path already has a query string, so "&" is used instead of "?".
     */
    private fun secretQ(cid: String, first: Boolean = true): String = if (cid.startsWith("s~")) (if (first) "?" else "&") + "secret=1" else ""

    /** Upload a file as multipart form data with the given name and MIME type. */
    suspend fun upload(f: File, name: String, mime: String): FileRef {
        // The limit is 15 × 1024 × 1024 = 15,728,640 bytes, checked before any request is built.
        if (f.length() > 15 * 1024 * 1024) throw ApiError("Files can be up to 15 MB.")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, f.asRequestBody(mime.toMediaType())).build()
        return json.decodeFromString<FileRef>(raw("POST", "/api/files", body))
    }

    /** Stream a URL to `out`; for an uploaded file pass fileUrl(id). */
    suspend fun download(url: String, out: File) = withContext(Dispatchers.IO) {
        // Relative paths get the server base prepended; the "http" prefix also matches "https".
        val full = if (url.startsWith("http")) url else "$base$url"
        val builder = Request.Builder().url(full)
        // The bearer token is attached only when scheme, host and port all match the server, so
        // absolute links to other hosts never receive it.
        if (isServerUrl(full)) token?.let { builder.header("Authorization", "Bearer $it") }
        http.newCall(builder.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError("Download failed (${resp.code})")
            // Runs only after the status check, so a failed response never creates or truncates out.
            out.parentFile?.mkdirs()
            out.outputStream().use { os -> resp.body!!.byteStream().copyTo(os) }
        }
        Unit
    }

    private fun isServerUrl(url: String): Boolean {
        // A URL that fails to parse, or an unparseable server setting, counts as foreign and gets
        // no token.
        val target = url.toHttpUrlOrNull() ?: return false
        val server = base.toHttpUrlOrNull() ?: return false
        return target.scheme == server.scheme && target.host == server.host && target.port == server.port
    }

    @Serializable data class LinkPreview(val url: String = "", val title: String = "", val description: String = "", val image: String = "", val site: String = "")

    @Serializable data class ReadsResp(val reads: Map<String, String> = emptyMap())

    // --- transport ---

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Runs one request on the IO dispatcher and returns the response text; throws [ApiError] with
     * the server's message.
     */
    private suspend fun raw(method: String, path: String, body: RequestBody?): String =
        withContext(Dispatchers.IO) {
            // OkHttp rejects POST/PATCH/PUT without a body, so every method but GET sends "{}".
            val payload = body ?: if (method == "GET") null else "{}".toRequestBody(JSON_TYPE)
            // The token is read once per call, and the header is sent only while it is non-null.
            val request = Request.Builder()
                .url(base + path)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .method(method, payload)
                .build()
            // execute() blocks, which is why raw switches to the IO dispatcher.
            val resp = try {
                http.newCall(request).execute()
            } catch (e: IOException) {
                throw ApiError("Can’t reach Veep. Check your connection.")
            }
            // use closes the response on both paths.
            resp.use {
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The error body may be missing, non-JSON or blank; then a generic message is used.
                    val msg = runCatching { json.decodeFromString<ErrorResp>(text).error }.getOrNull()
                    throw ApiError(msg?.takeIf { it.isNotBlank() } ?: "Something went wrong.", resp.code)
                }
                text
            }
        }

}
