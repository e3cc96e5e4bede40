// The replacement backend (stand-in for the app's server): accounts: register, login, me, profile, privacy, E2EE key,
// delete account, users, search and blocks.
package com.mellarex.server

import com.mellarex.app.data.Session
import com.mellarex.app.data.User
import kotlinx.serialization.json.JsonElement

private val USERNAME = Regex("[a-z0-9_.]{3,32}")

/** A user as [viewer] may see them: live online flag, privacy applied, and another user's lists left out. */
fun Server.pub(id: String, viewer: String?): User {
    val u = users[id] ?: fail(404, "No such user.")
    if (id == viewer) return u.copy(online = online(id))
    val hide = u.privacy.lastSeen == "nobody"
    return u.copy(online = online(id) && !hide, lastSeen = if (hide) "" else u.lastSeen, pinned = emptyList(), blocked = emptyList(),
        avatar = if (u.privacy.photo == "nobody") "" else u.avatar)
}

private fun Server.username(raw: String?, self: String? = null): String {
    val un = raw.orEmpty().trim().removePrefix("@").lowercase()
    if (!USERNAME.matches(un)) fail(400, "A username is 3 to 32 letters, digits, dots or underscores.")
    if (users.values.any { it.username == un && it.id != self }) fail(409, "That username is taken.")
    return un
}

/** Removes an account and what only it held; its group seats are given up. */
fun Server.removeUser(uid: String) {
    kick(uid)
    groups.values.filter { uid in it.members }.forEach { leave(it, uid) }
    users.remove(uid); passwords.remove(uid); push.remove(uid)
    msgs.values.removeAll { !it.group && (it.from == uid || it.to == uid) }
    stories.values.removeAll { it.owner == uid }
}

fun Server.accounts(c: Call): JsonElement? = when {
    c.on("POST /api/auth/register") -> {
        if (settings.signupsOff) fail(403, "Sign-ups are closed on this server.")
        val un = username(c.str("username"))
        val pw = c.str("password").orEmpty()
        if (pw.length < 6) fail(400, "A password needs at least 6 characters.")
        // The first account runs the server: it is the admin.
        val u = User(newId("u"), un, c.str("name")?.trim().orEmpty().ifEmpty { un }, hue = (0..359).random(),
            verified = settings.autoVerify, createdAt = iso(), admin = users.isEmpty())
        users[u.id] = u
        passwords[u.id] = sha(pw)
        out(Session(newToken(u.id), u))
    }
    c.on("POST /api/auth/login") -> {
        val un = c.str("username").orEmpty().trim().removePrefix("@").lowercase()
        val u = users.values.firstOrNull { it.username == un && passwords[it.id] == sha(c.str("password").orEmpty()) }
            ?: fail(400, "Wrong username or password.")
        if (u.banned) fail(403, "This account is banned.")
        out(Session(newToken(u.id), pub(u.id, u.id)))
    }
    c.on("GET /api/me") -> out(pub(c.me, c.me))
    c.on("PATCH /api/me") -> {
        val u = users[c.me]!!
        // "Remove photo" arrives as an empty body: the client leaves out null values.
        var n = if (c.body.isEmpty()) u.copy(avatar = "") else u.merge(c.body, "name", "bio", "hue", "birthDate", "avatar", "pinned")
        if (n.name.isBlank()) fail(400, "A name can't be empty.")
        if (n.pinned.size > 5) fail(400, "You can pin up to 5 chats.")
        c.str("username")?.let { n = n.copy(username = username(it, u.id)) }
        users[u.id] = n
        out(pub(u.id, u.id))
    }
    c.on("DELETE /api/me") -> {
        if (passwords[c.me] != sha(c.str("password").orEmpty())) fail(403, "That password isn't right.")
        removeUser(c.me)
        OK
    }
    c.on("PATCH /api/me/privacy") -> {
        val u = users[c.me]!!
        users[u.id] = u.copy(privacy = u.privacy.merge(c.body, "lastSeen", "photo", "stories", "noReadReceipts"))
        out(pub(u.id, u.id))
    }
    c.on("PUT /api/me/key") -> {
        val pub = c.str("pub")?.takeIf { it.isNotBlank() } ?: fail(400, "No public key.")
        users[c.me] = users[c.me]!!.copy(pubKey = pub, keyId = sha(pub).take(16))
        out(pub(c.me, c.me))
    }
    c.on("GET /api/users/search") -> {
        val me = c.me
        val q = c.q["q"].orEmpty().trim().removePrefix("@").lowercase()
        out(if (q.isEmpty()) emptyList() else users.values.filter {
            it.id != me && !it.banned && (it.username.contains(q) || it.name.lowercase().contains(q))
        }.sortedBy { if (it.username == q) 0 else 1 }.take(30).map { pub(it.id, me) })
    }
    c.on("GET /api/users/*") -> out(pub(c.a[0], c.me))
    c.on("POST /api/blocks/*") || c.on("DELETE /api/blocks/*") -> {
        val u = users[c.me]!!
        val them = pub(c.a[0], c.me).id
        users[u.id] = u.copy(blocked = if (c.method == "POST") (u.blocked + them).distinct() else u.blocked - them)
        out(pub(u.id, u.id))
    }
    else -> null
}
