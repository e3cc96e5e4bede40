// The replacement backend (stand-in for the app's server): the /api/ws live link, one JSON Frame per text message.
//
// Frames it TAKES (t, then the Frame fields it reads):
//   msg      cid, to (user) | group, kind, text, file, replyTo (message id), duration, poll, enc, secret;
//            kind "story" with id = the story replied to
//   edit     id, text, enc                 delete   id (sender, or a group admin)
//   react    id, emoji (toggles)           vote     id, options (the whole selection, [] clears)
//   read     to | peer | group | id (the chat: user id, group id or "s~"+user id), secret
//   typing   to | group, secret            editing  id (a shared doc's message id)
//   call     action offer|answer|ice|end|reject, callId, to, video, data (relayed as is)
//   gcall    action join|leave (group, video), invite (group, to, video), signal (group, to, data)
// Frames it SENDS (to every open socket of each user concerned):
//   msg      msg (a new message, the sender's own echo too, with its cid)
//   edit, delete, react, vote    id, msg (the whole message after the change), from
//   delivered  peer (the recipient), ids, at      read  from, at, and peer + ids (DM) or group
//   typing   from, to | group, secret      editing  id, from
//   presence id, online, lastSeen (lastSeen left out when the user's privacy.lastSeen is "nobody")
//   group    g (the group after a change), group (its id)      group_gone  group (deleted, or you were removed)
//   secret_end  peer, secret (the peer ended the secret chat)
//   call     the frame as sent, with from set; gcall  action ring (group, from, video), state (group, ids), signal (group, from, data)
//   error    error, id, cid (a frame that was refused)
package com.mellarex.server

import com.mellarex.app.data.CallInfo
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Message
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException

class Live(private val srv: Server, s: NanoHTTPD.IHTTPSession, val uid: String) : NanoWSD.WebSocket(s) {
    override fun onOpen() = synchronized(srv.lock) { srv.connected(this) }

    override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, remote: Boolean) = synchronized(srv.lock) { srv.dropped(this) }

    override fun onMessage(m: NanoWSD.WebSocketFrame) {
        val f = runCatching { J.decodeFromString(Frame.serializer(), m.textPayload) }.getOrNull() ?: return
        synchronized(srv.lock) {
            try { srv.onFrame(uid, f) } catch (e: Http) { srv.send(uid, Frame("error", error = e.message, id = f.id, cid = f.cid)) }
        }
    }

    override fun onPong(f: NanoWSD.WebSocketFrame?) {}

    override fun onException(e: IOException?) {}
}

fun Server.send(uid: String, f: Frame) {
    val text = J.encodeToString(Frame.serializer(), f)
    socks[uid]?.toList()?.forEach { runCatching { it.send(text) } }
}

fun Server.online(uid: String) = socks[uid]?.isNotEmpty() == true

private fun Server.presence(uid: String) {
    val u = users[uid] ?: return
    val f = Frame("presence", id = uid, from = uid, online = online(uid), lastSeen = u.lastSeen.takeIf { u.privacy.lastSeen != "nobody" })
    socks.keys.filter { it != uid }.forEach { send(it, f) }
}

fun Server.connected(ws: Live) {
    val first = !online(ws.uid)
    socks.getOrPut(ws.uid) { mutableListOf() } += ws
    // Messages that waited for this user are delivered now.
    val at = iso()
    msgs.values.filter { !it.group && it.to == ws.uid && it.deliveredAt == null }.groupBy { it.from }.forEach { (from, list) ->
        list.forEach { msgs[it.id] = it.copy(deliveredAt = at) }
        send(from, Frame("delivered", peer = ws.uid, ids = list.map { it.id }, at = at))
    }
    if (first) presence(ws.uid)
}

fun Server.dropped(ws: Live) {
    val left = socks[ws.uid] ?: return
    left.remove(ws)
    if (left.isNotEmpty()) return
    socks.remove(ws.uid)
    users[ws.uid]?.let { users[it.id] = it.copy(lastSeen = iso()) }
    rooms.filter { ws.uid in it.value }.keys.forEach { rooms[it]?.remove(ws.uid); roomState(it) }
    presence(ws.uid)
}

/** Closes every socket of a user whose sessions were revoked. */
fun Server.kick(uid: String) {
    tokens.values.removeAll { it == uid }
    socks[uid]?.toList()?.forEach { runCatching { it.close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "signed out", false) } }
}

private fun Server.roomState(gid: String) {
    val ids = rooms[gid].orEmpty().toList()
    if (ids.isEmpty()) rooms.remove(gid)
    groups[gid]?.members?.forEach { send(it, Frame("gcall", action = "state", group = gid, ids = ids)) }
}

fun Server.onFrame(uid: String, f: Frame) {
    when (f.t) {
        "msg" -> post(uid, f, story = if (f.kind == "story") f.id else null)
        "edit" -> change(uid, f) { mine(uid, it); it.copy(text = f.text ?: it.text, enc = f.enc ?: it.enc, editedAt = iso()) }
        "delete" -> change(uid, f) {
            if (it.from != uid && !(it.group && groups[it.to]?.isAdmin(uid) == true)) fail(403, "You can only delete your own messages.")
            it.copy(deleted = true, text = "", file = null, poll = null, enc = null, replyTo = null, shared = null)
        }
        "react" -> change(uid, f) {
            val e = f.emoji ?: fail(400, "No emoji.")
            val who = it.reactions[e].orEmpty()
            val now = if (uid in who) who - uid else who + uid
            it.copy(reactions = (it.reactions - e).let { r -> if (now.isEmpty()) r else r + (e to now) }, reactedAt = it.reactedAt + (uid to iso()))
        }
        "vote" -> change(uid, f) {
            val p = it.poll ?: fail(400, "That message isn't a poll.")
            val pick = f.options.orEmpty().filter { o -> o in p.options.indices }.distinct().let { o -> if (p.multi) o else o.take(1) }
            it.copy(poll = p.copy(votes = if (pick.isEmpty()) p.votes - uid else p.votes + (uid to pick)))
        }
        "read" -> read(uid, f)
        "typing" -> {
            val g = f.group?.let { groups[it] }
            if (g != null) g.members.filter { it != uid }.forEach { send(it, Frame("typing", from = uid, group = g.id)) }
            else f.to?.let { send(it, Frame("typing", from = uid, to = it, secret = f.secret)) }
        }
        "editing" -> {
            val m = msgs[f.id] ?: return
            chatMembers(m).filter { it != uid }.forEach { send(it, Frame("editing", id = m.id, from = uid)) }
        }
        "call" -> call(uid, f)
        "gcall" -> gcall(uid, f)
        else -> fail(400, "Unknown frame \"${f.t}\".")
    }
}

private fun mine(uid: String, m: Message) { if (m.from != uid) fail(403, "You can only edit your own messages.") }

/** Applies [how] to the message f.id and sends the result to the chat as a frame of the same name. */
private fun Server.change(uid: String, f: Frame, how: (Message) -> Message) {
    val m = msgs[f.id] ?: fail(404, "No such message.")
    if (uid !in chatMembers(m)) fail(403, "That message isn't in your chats.")
    if (m.deleted) fail(410, "That message was deleted.")
    val n = how(m)
    msgs[n.id] = n
    emit(n, Frame(f.t, id = n.id, msg = n, from = uid, emoji = f.emoji))
}

private fun Server.read(uid: String, f: Frame) {
    val chat = f.group ?: f.to ?: f.peer ?: f.id ?: return
    val id = chat.removePrefix("s~")
    val secret = f.secret == true || chat.startsWith("s~")
    val at = iso()
    val g = groups[id]
    if (g != null) {
        if (uid !in g.members) return
        reads.getOrPut(id) { HashMap() }[uid] = at
        g.members.forEach { send(it, Frame("read", group = id, from = uid, at = at)) }
        return
    }
    val k = dmKey(uid, id, secret)
    reads.getOrPut(k) { HashMap() }[uid] = at
    if (users[uid]?.privacy?.noReadReceipts == true) return
    val ids = msgs.values.filter { it.from == id && !it.group && it.to == uid && it.secret == secret && it.readAt == null }
        .onEach { msgs[it.id] = it.copy(readAt = at) }.map { it.id }
    if (ids.isNotEmpty()) send(id, Frame("read", from = uid, peer = uid, ids = ids, at = at, secret = secret))
}

private fun Server.call(uid: String, f: Frame) {
    val to = f.to ?: fail(400, "A call frame needs \"to\".")
    val id = f.callId
    val log = id?.let { calls[it] }
    when (f.action) {
        "offer" -> if (id != null && log == null) {
            if (uid in (users[to]?.blocked ?: fail(404, "No such user."))) {
                send(uid, Frame("call", action = "reject", callId = id, from = to)); return
            }
            calls[id] = CallLog(id, uid, to, f.video == true, "missed", iso())
        }
        "answer" -> if (log != null && log.answeredAt == null) calls[log.id] = log.copy(answeredAt = iso(), status = "answered")
        "end", "reject" -> if (log != null && log.endedAt == null) {
            val status = if (log.answeredAt != null) "ended" else if (f.action == "reject") "declined" else "missed"
            val done = log.copy(status = status, endedAt = iso()).also { calls[it.id] = it }
            val secs = if (log.answeredAt == null) 0 else ((ms(done.endedAt) - ms(log.answeredAt)) / 1000).toInt()
            post(log.from, Frame("msg", to = log.to, kind = "call"), call = CallInfo(log.video, status, secs))
        }
    }
    send(to, f.copy(from = uid))
}

private fun Server.gcall(uid: String, f: Frame) {
    val g = groups[f.group ?: fail(400, "A gcall frame needs \"group\".")] ?: fail(404, "No such group.")
    if (uid !in g.members) fail(403, "You're not in this group.")
    val ring = Frame("gcall", action = "ring", group = g.id, from = uid, video = f.video)
    when (f.action) {
        "join" -> {
            val room = rooms.getOrPut(g.id) { LinkedHashSet() }
            if (room.isEmpty()) {
                val who = users[uid]?.name?.substringBefore(' ') ?: "Someone"
                post(uid, Frame("msg", group = g.id, kind = "system", text = "📞 $who started a ${if (f.video == true) "video" else "voice"} call"))
                g.members.filter { it != uid }.forEach { send(it, ring) }
            }
            room += uid
            roomState(g.id)
        }
        "leave" -> { rooms[g.id]?.remove(uid); roomState(g.id) }
        "invite" -> f.to?.takeIf { it in g.members }?.let { send(it, ring) }
        "signal" -> f.to?.let { send(it, Frame("gcall", action = "signal", group = g.id, from = uid, data = f.data)) }
    }
}
