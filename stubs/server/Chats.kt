// The replacement backend (stand-in for the app's server): chats, message pages, timers, secret chats, shared docs,
// scheduled messages, and posting a message to a chat (used by the socket too).
package com.mellarex.server

import com.mellarex.app.data.CallInfo
import com.mellarex.app.data.ChatPrefs
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Message
import com.mellarex.app.data.ReplyRef
import com.mellarex.app.data.Scheduled
import com.mellarex.app.data.SharedDoc
import kotlinx.serialization.json.JsonElement

/** A DM's key: both user ids sorted, plus a mark for the secret chat between them. */
fun dmKey(a: String, b: String, secret: Boolean) = listOf(a, b).sorted().joinToString("|") + if (secret) "|s" else ""

fun keyOf(m: Message) = if (m.group) m.to else dmKey(m.from, m.to, m.secret)

fun Server.chatMembers(m: Message): List<String> = if (m.group) groups[m.to]?.members.orEmpty() else listOf(m.from, m.to).distinct()

fun Server.emit(m: Message, f: Frame) = chatMembers(m).forEach { send(it, f) }

private fun live(m: Message, now: Long) = m.expiresAt == null || ms(m.expiresAt) > now

/** The chat key for a path id (group id or user id) as the caller sees it; a group needs membership. */
private fun Server.chatKey(c: Call, id: String): String {
    val g = groups[id] ?: return dmKey(c.me, users[id]?.id ?: fail(404, "No such chat."), c.q["secret"] == "1")
    if (c.me !in g.members) fail(403, "You're not in this group.")
    return g.id
}

/** Stores a message from [from] as the frame describes it and sends it to everyone in the chat. */
fun Server.post(from: String, f: Frame, story: String? = null, call: CallInfo? = null): Message {
    val gid = f.group ?: f.to?.takeIf { it in groups }
    val to = gid ?: f.to?.removePrefix("s~") ?: fail(400, "A message needs \"to\" or \"group\".")
    if (gid != null) {
        if (from !in (groups[gid] ?: fail(404, "No such group.")).members) fail(403, "You're not in this group.")
    } else if (from in (users[to] ?: fail(404, "No such user.")).blocked) fail(403, "You can't message this person.")
    val now = System.currentTimeMillis()
    var m = Message(newId("m"), from, to, group = gid != null, kind = f.kind ?: "text", text = f.text ?: "", file = f.file,
        createdAt = iso(now), replyTo = f.replyTo?.let { replyRef(it) }, duration = f.duration ?: 0.0, poll = f.poll?.copy(votes = emptyMap()),
        enc = f.enc, story = story, call = call, secret = gid == null && (f.secret == true || f.to!!.startsWith("s~")), cid = f.cid ?: "")
    val timer = timers[keyOf(m)] ?: 0
    m = m.copy(expiresAt = if (timer > 0) iso(now + timer * 1000L) else null, deliveredAt = if (gid == null && online(to)) m.createdAt else null)
    msgs[m.id] = m
    emit(m, Frame("msg", msg = m, id = m.id, cid = m.cid.ifEmpty { null }))
    return m
}

private fun Server.replyRef(id: String): ReplyRef? = msgs[id]?.let {
    ReplyRef(it.id, users[it.from]?.name.orEmpty(), it.kind, it.text.take(300), it.enc != null, it.file?.thumb.orEmpty(),
        if (it.kind == "image") it.file?.id.orEmpty() else "")
}

private fun Server.canEdit(uid: String, m: Message): Boolean {
    val d = m.shared ?: return false
    if (m.from == uid) return true
    if (uid !in chatMembers(m) || (d.until != null && ms(d.until) < System.currentTimeMillis())) return false
    return when (d.who) { "all" -> true; "selected" -> uid in d.editors; else -> !m.group || groups[m.to]?.isAdmin(uid) == true }
}

/** A new revision of a shared doc: its text, the version list, and the chat told through an "edit" frame. */
private fun Server.revise(uid: String, m: Message, text: String, restored: Int = 0): JsonElement {
    val d = m.shared!!
    val at = iso()
    val n = m.copy(text = text, shared = d.copy(rev = d.rev + 1, versions = d.versions + 1, editedBy = uid, editedAt = at))
    msgs[n.id] = n
    versions.getOrPut(n.id) { mutableListOf() } += DocVersion(d.versions + 1, text, listOf(uid), at, restored)
    emit(n, Frame("edit", id = n.id, msg = n, from = uid))
    return out(n)
}

private fun Server.message(c: Call): Message = msgs[c.a[0]]?.takeIf { c.me in chatMembers(it) } ?: fail(404, "No such message.")

fun Server.chats(c: Call): JsonElement? = when {
    c.on("GET /api/chats") -> {
        val me = c.me
        val now = System.currentTimeMillis()
        val mine = msgs.values.filter { live(it, now) && me in chatMembers(it) }.groupBy { keyOf(it) }
        fun unread(k: String) = mine[k].orEmpty().count { it.from != me && !it.deleted && it.createdAt > (reads[k]?.get(me) ?: "") }
        val rows = mine.values.filter { !it[0].group }.mapNotNull { list ->
            val last = list.last()
            users[if (last.from == me) last.to else last.from]?.let { ChatRow(peer = pub(it.id, me), last = last, unread = unread(keyOf(last)), secret = last.secret) }
        } + groups.values.filter { me in it.members }.map { ChatRow(group = it, last = mine[it.id]?.last(), unread = unread(it.id)) }
        out(rows.sortedByDescending { it.last?.createdAt ?: it.group?.createdAt.orEmpty() })
    }
    c.on("GET /api/chats/*/messages") -> {
        val k = chatKey(c, c.a[0])
        val before = c.q["before"]?.let(::ms)
        val now = System.currentTimeMillis()
        out(msgs.values.filter { keyOf(it) == k && live(it, now) && (before == null || ms(it.createdAt) < before) }.takeLast(60))
    }
    c.on("GET /api/chats/*/settings") -> out(ChatPrefs(timers[chatKey(c, c.a[0])] ?: 0))
    c.on("PATCH /api/chats/*/settings") -> {
        val k = chatKey(c, c.a[0])
        val t = c.num("timer")?.toInt()?.takeIf { it >= 0 } ?: fail(400, "The timer is a number of seconds.")
        if (t == 0) timers.remove(k) else timers[k] = t
        out(ChatPrefs(t))
    }
    c.on("POST /api/chats/*/secret") -> {
        val peer = users[c.a[0]] ?: fail(404, "No such user.")
        if (peer.pubKey.isEmpty()) fail(409, "${peer.name} can't receive secret chats yet.")
        out(post(c.me, Frame("msg", to = peer.id, kind = "system", text = "Secret chat started", secret = true)))
    }
    c.on("DELETE /api/chats/*/secret") -> {
        val k = dmKey(c.me, c.a[0], true)
        msgs.values.removeAll { keyOf(it) == k }
        timers.remove(k)
        send(c.a[0], Frame("secret_end", peer = c.me, from = c.me, secret = true))
        OK
    }
    c.on("POST /api/messages/*/share") -> {
        val m = message(c)
        if (m.from != c.me) fail(403, "You can only share your own messages.")
        val until = c.num("until")?.toLong()?.takeIf { it > 0 }
        val d = SharedDoc(c.str("title").orEmpty(), c.str("who") ?: "admins", c.list("editors").orEmpty(),
            until?.let { iso(System.currentTimeMillis() + it * 1000) }, c.bool("notify") == true)
        val n = m.copy(shared = d)
        msgs[n.id] = n
        versions[n.id] = mutableListOf(DocVersion(1, n.text, listOf(n.from), iso()))
        emit(n, Frame("edit", id = n.id, msg = n, from = c.me))
        out(n)
    }
    c.on("DELETE /api/messages/*/share") -> {
        val m = message(c)
        if (m.from != c.me) fail(403, "Only the author can stop sharing.")
        val n = m.copy(shared = null).also { msgs[it.id] = it }
        emit(n, Frame("edit", id = n.id, msg = n, from = c.me))
        out(n)
    }
    c.on("PUT /api/messages/*/doc") -> {
        val m = message(c)
        if (!canEdit(c.me, m)) fail(403, "You can't edit this doc.")
        if (c.num("rev")?.toInt() != m.shared!!.rev) fail(409, "Someone else changed this doc. Reload to see their version.")
        revise(c.me, m, c.str("text").orEmpty())
    }
    // Newest first, as the versions sheet reads them.
    c.on("GET /api/messages/*/versions") -> out(versions[message(c).id].orEmpty().reversed())
    c.on("POST /api/messages/*/versions/*/restore") -> {
        val m = message(c)
        if (!canEdit(c.me, m)) fail(403, "You can't edit this doc.")
        val v = versions[m.id]?.firstOrNull { it.n.toString() == c.a[1] } ?: fail(404, "No such version.")
        revise(c.me, m, v.text, v.n)
    }
    c.on("GET /api/scheduled") -> out(scheduled.values.filter { it.from == c.me && it.to == c.q["chat"] }.sortedBy { it.sendAt })
    c.on("POST /api/scheduled") -> {
        val to = c.str("to") ?: fail(400, "Say which chat.")
        if (groups[to]?.members?.contains(c.me) != true && users[to] == null) fail(404, "No such chat.")
        val at = c.str("sendAt")?.let(::ms)?.takeIf { it > 0 } ?: fail(400, "sendAt must be a time like 2025-01-31T09:00:00Z.")
        val s = Scheduled(newId("s"), c.me, to, c.str("kind") ?: "text", c.str("text").orEmpty(), sendAt = iso(at))
        scheduled[s.id] = s
        out(s)
    }
    c.on("DELETE /api/scheduled/*") -> {
        if (scheduled[c.a[0]]?.from != c.me) fail(404, "No such scheduled message.")
        scheduled.remove(c.a[0])
        OK
    }
    else -> null
}

/** Every second: scheduled messages that are due are sent, and messages past their timer are dropped. */
fun Server.tick() {
    val now = System.currentTimeMillis()
    scheduled.values.filter { ms(it.sendAt) <= now }.forEach { s ->
        scheduled.remove(s.id)
        val f = if (groups[s.to] != null) Frame("msg", group = s.to) else Frame("msg", to = s.to)
        runCatching { post(s.from, f.copy(kind = s.kind, text = s.text, file = s.file)) }
    }
    msgs.values.removeAll { !live(it, now) }
}
