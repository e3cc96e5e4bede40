package com.mellarex.app.data

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.mellarex.app.Notifier
import com.mellarex.app.Sfx
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The app's one store: session, live link, people, chats and messages. */
object Repo {
    lateinit var app: Application
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var prefs: Prefs
    lateinit var local: Local
    lateinit var e2ee: E2ee
    val socket = Socket { onFrame(it) }

    val me = MutableStateFlow<User?>(null)
    /** Held by each privacy change and block from request to applied reply, so they run one after another and the last reply is the newest. */
    val meLock = Mutex()
    val myId: String get() = me.value?.id ?: ""
    val users = MutableStateFlow<Map<String, User>>(emptyMap())
    val chats = MutableStateFlow<Map<String, ChatRow>>(emptyMap())
    val chatsLoaded = MutableStateFlow(false)
    val groups = MutableStateFlow<Map<String, Group>>(emptyMap())
    val msgs = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    /** Per chat: false once the server has no older page. */
    val more = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val presence = MutableStateFlow<Map<String, Presence>>(emptyMap())
    /** Decrypted text of secret messages, by message id. */
    val plain = MutableStateFlow<Map<String, String>>(emptyMap())
    val translated = MutableStateFlow<Map<String, String>>(emptyMap())
    val previews = MutableStateFlow<Map<String, Api.LinkPreview?>>(emptyMap())
    val stories = MutableStateFlow(StoriesResp())
    val callLog = MutableStateFlow<List<CallLog>>(emptyList())
    val callsLoaded = MutableStateFlow(false)
    /** Group read marks: group → (user → millis). */
    val groupReads = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())
    /** Shared docs being edited: doc message id → (user → millis of the last keystroke). */
    val docEditing = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())
    val keepDays = MutableStateFlow(30.0)
    val toasts = MutableSharedFlow<Toast>(extraBufferCapacity = 16)
    /** The chat on screen, if any. */
    var openChat: String? = null
    var foreground = false
    /** Languages whose one-time download was already announced. */
    val downloadsShown: MutableSet<String> = mutableSetOf()

    /** Frames sent and not yet echoed back, by client id, with the chat and the time sent. */
    private val unsent = LinkedHashMap<String, Triple<String, Frame, Long>>()
    private val rowsSer = MapSerializer(String.serializer(), ChatRow.serializer())
    private val usersSer = MapSerializer(String.serializer(), User.serializer())
    /** The loops of the signed-in session, stopped at sign-out. */
    private var loops: List<Job> = emptyList()

    // ── SESSION ──────────────────────────────────────────────────────────

    /** Restore the saved session, if any, and start it. */
    fun init(ctx: Context) {
        app = ctx.applicationContext as Application
        prefs = Prefs(app); local = Local(app); e2ee = E2ee(app)
        socket.onRefused = { logout() }
        // Back online: catch up on what was missed while the link was down.
        socket.onOpen = { if (me.value != null) scope.launch { refreshChatsGuard(); openChat?.let { fetchLatest(it) } } }
        Api.token = prefs.token
        val saved = prefs.meJson?.let { runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull() }
        if (Api.token == null || saved == null) return
        setMe(saved)
        begin()
    }

    suspend fun login(username: String, password: String) = signedIn(Api.login(username, password))

    suspend fun register(username: String, name: String, password: String) = signedIn(Api.register(username, name, password))

    private fun signedIn(s: Session) {
        Api.token = s.token
        prefs.token = s.token
        setMe(s.user)
        begin()
    }

    /** Session start: this account's chats from disk, the live link, then me, key, premium, push and keep-alive, then the chats. */
    private fun begin() {
        users.update { (local.loadObj("users", usersSer) ?: emptyMap()) + it }
        val rows = local.loadObj("chats", rowsSer) ?: emptyMap()
        chats.value = rows
        groups.value = rows.values.mapNotNull { it.group }.associateBy { it.id }
        msgs.value = rows.keys.associateWith { local.loadMessages(it) }
        translated.value = local.loadObj("translated", Local.stringMap) ?: emptyMap()
        for (m in msgs.value.values.flatten()) if (m.enc != null) decrypt(m)
        companion.value = CompanionState(local.loadObj("companion_cfg", CompanionCfg.serializer()), local.loadObj("companion_msgs", turnsSer) ?: emptyList())
        socket.start()
        scope.launch {
            StartSession()()
            if (me.value != null) refreshChatsGuard()
        }
        loops.forEach { it.cancel() }
        loops = listOf(scope.launch { WatchUnsent()() }, scope.launch { tickLoop() })
    }

    fun setMe(u: User) {
        me.value = u
        prefs.meJson = json.encodeToString(User.serializer(), u)
        local.setUser(u.id)
        users.update { it + (u.id to u) }
    }

    /** Upload this device's E2EE public key when the server doesn't hold it yet. */
    suspend fun ensureKey() {
        val id = myId.ifEmpty { return }
        val pub = e2ee.ensure(id)
        if (me.value?.pubKey != pub) runCatching { Api.setKey(pub) }.onSuccess { setMe(it) }
    }

    /** Sign out: the link stops, push is unsubscribed, the token and the loaded data go. Chats stay on disk. */
    fun logout() {
        if (me.value == null && Api.token == null) return
        socket.stop()
        loops.forEach { it.cancel() }
        val fcm = prefs.fcmToken
        val token = Api.token
        scope.launch {
            // Push is unsubscribed while the old token still holds, then the token goes.
            if (fcm != null) com.mellarex.app.data.logout(fcm)
            if (Api.token == token) Api.token = null
        }
        prefs.token = null; prefs.meJson = null
        me.value = null
        unsent.clear()
        users.value = emptyMap(); chats.value = emptyMap(); groups.value = emptyMap(); msgs.value = emptyMap()
        more.value = emptyMap(); presence.value = emptyMap(); plain.value = emptyMap(); translated.value = emptyMap()
        stories.value = StoriesResp(); callLog.value = emptyList(); groupReads.value = emptyMap()
        chatsLoaded.value = false; callsLoaded.value = false; openChat = null
        companion.value = CompanionState()
        Nav.home()
    }

    fun onForeground(on: Boolean) {
        foreground = on
        if (!on || Api.token == null) return
        socket.start(); socket.kick()
        openChat?.let { markRead(it) }
    }

    /** Count downloaded bytes into this month's data usage. */
    fun addData(n: Long) {
        val month = String.format(Locale.US, "%tY-%<tm", System.currentTimeMillis())
        prefs.update { if (it.dataMonth == month) it.copy(dataDown = it.dataDown + n) else it.copy(dataMonth = month, dataDown = n, dataSaved = 0) }
    }

    fun toast(text: String, title: String? = null, action: String? = null, duration: Long = 3500, onTap: (() -> Unit)? = null) {
        toasts.tryEmit(Toast(text, title, action, duration, onTap))
    }

    fun lowData(): Boolean = prefs.value.lowData
        ?: (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

    fun languageCode(): String = prefs.value.lang.ifBlank { Locale.getDefault().language }

    fun language(): String = Locale.forLanguageTag(languageCode()).getDisplayLanguage(Locale.ENGLISH)

    // ── PEOPLE ───────────────────────────────────────────────────────────

    fun nameOf(id: String): String = users.value[id]?.name ?: groups.value[id]?.name ?: ""

    fun refreshUser(id: String) { scope.launch { com.mellarex.app.data.refreshUser(id) } }

    fun ensureUser(id: String) = if (id.isNotEmpty() && id !in users.value) scope.launch { com.mellarex.app.data.ensureUser(id) } else null

    fun openMention(name: String) { scope.launch { com.mellarex.app.data.openMention(name) } }

    fun block(id: String, on: Boolean) { scope.launch { applyBlock(id, on) } }

    fun updateMe(vararg fields: Pair<String, Any?>, done: (() -> Unit)? = null) { scope.launch { updateMeGuard(fields, done) } }

    fun uploadAvatarFile(file: File, onFile: suspend (String) -> Unit) { scope.launch { uploadAvatarFileGuard(file, onFile) } }

    fun leaveGroup(id: String, onDone: () -> Unit) { scope.launch { leaveGroupGuard(id, onDone) } }

    suspend fun backup(password: String, out: Uri): Int = writeBackup(password, out)

    suspend fun restore(password: String, input: Uri): Int = restoreBackup(input, password)

    /** Presence comes live over the link; chat peers without any yet are looked up once. */
    fun watchPeople() {
        for (id in chats.value.values.mapNotNull { it.peer?.id }.distinct()) if (id !in presence.value) refreshUser(id)
    }

    fun loadCalls() { scope.launch { com.mellarex.app.data.loadCalls() } }

    fun loadStories() { scope.launch { com.mellarex.app.data.loadStories() } }

    fun viewStory(story: Story) { scope.launch { viewStoryRequest(story) } }

    fun deleteStory(story: Story) { scope.launch { removeStory(story) } }

    fun reactStory(story: Story, emoji: String, at: Float) { scope.launch { com.mellarex.app.data.reactStory(story, emoji, at) } }

    // ── CHATS ────────────────────────────────────────────────────────────

    fun isSecretChat(chat: String) = chat.startsWith("s~")
    fun peerOf(chat: String) = chat.removePrefix("s~")
    fun secretOf(peer: String) = "s~$peer"
    fun isGroup(chat: String) = chat in groups.value || chats.value[chat]?.group != null

    /** The chat key a message belongs to. */
    fun chatOf(m: Message): String {
        if (m.group) return m.to
        val peer = if (m.from == myId) m.to else m.from
        return if (m.secret) secretOf(peer) else peer
    }

    fun refreshChats() { scope.launch { refreshChatsGuard() } }

    fun startSecret(peer: String) { scope.launch { StartSecretGuard(peer)() } }

    /** The secret chat with [peer] has ended: it goes, with its messages. */
    fun secretGone(peer: String) {
        val key = secretOf(peer)
        chats.update { it - key }
        msgs.update { it - key }
        local.saveMessages(key, emptyList())
        persistIndex()
    }

    private fun groupGone(id: String) {
        groups.update { it - id }
        chats.update { it - id }
        persistIndex()
    }

    fun persistIndex() {
        local.saveObj("chats", rowsSer, chats.value)
        local.saveObj("users", usersSer, users.value)
    }

    /** Latest page of a chat, merged into what is held. */
    suspend fun fetchLatest(chat: String) {
        runCatching { Api.messages(chat, null) }.onSuccess { page ->
            more.update { if (chat in it) it else it + (chat to (page.size >= 60)) }
            merge(chat, page)
        }
    }

    fun loadOlder(chat: String) { scope.launch { com.mellarex.app.data.loadOlder(chat) } }

    fun loadGroupReads(group: String) { scope.launch { com.mellarex.app.data.loadGroupReads(group) } }

    /** Members of [group] whose read mark has reached [m]; the sender and I aren't counted. */
    fun seenBy(m: Message, group: Group): List<String> {
        val at = ts(m.createdAt)
        return groupReads.value[group.id].orEmpty().filter { (u, t) -> t >= at && u != m.from && u != myId }.keys.toList()
    }

    /** Merge server messages into a chat: by id, a sent copy replacing its placeholder, oldest first. */
    fun merge(chat: String, list: List<Message>) {
        if (list.isEmpty()) return
        for (m in list) if (m.enc != null) decrypt(m)
        val cids = list.mapNotNull { it.cid.ifEmpty { null } }.toSet()
        val ids = list.map { it.id }.toSet()
        val kept = (msgs.value[chat] ?: emptyList()).filter { it.id !in ids && !(it.pending && it.cid in cids) }
        put(chat, (kept + list).sortedBy { ts(it.createdAt) })
    }

    /** Insert or replace one message (a placeholder by its client id). */
    fun upsert(chat: String, m: Message) {
        val cur = msgs.value[chat] ?: emptyList()
        val i = cur.indexOfFirst { it.id == m.id || (m.cid.isNotEmpty() && it.cid == m.cid) }
        put(chat, if (i >= 0) cur.toMutableList().also { it[i] = m } else (cur + m).sortedBy { ts(it.createdAt) })
    }

    fun mapMsg(chat: String, f: (Message) -> Message) {
        put(chat, (msgs.value[chat] ?: return).map(f))
    }

    private fun put(chat: String, list: List<Message>) {
        msgs.update { it + (chat to list) }
        local.saveMessages(chat, list)
    }

    /** The chat's row shows [m] as its last message and moves to the top. */
    fun bumpRow(chat: String, m: Message, unread: Boolean) {
        chats.update { cur ->
            val row = cur[chat] ?: ChatRow(peer = users.value[peerOf(chat)].takeUnless { isGroup(chat) },
                group = groups.value[chat], secret = isSecretChat(chat))
            val last = row.last?.takeIf { it.id != m.id && ts(it.createdAt) > ts(m.createdAt) } ?: m
            linkedMapOf(chat to row.copy(last = last, unread = row.unread + if (unread) 1 else 0)) + (cur - chat)
        }
        persistIndex()
    }

    fun decrypt(m: Message) {
        val text = e2ee.open(myId, m) ?: return
        plain.update { it + (m.id to text) }
    }

    /** A new or changed message from the server. */
    fun onMessage(m: Message) {
        val chat = chatOf(m)
        if (m.enc != null) decrypt(m)
        if (m.cid.isNotEmpty()) unsent.remove(m.cid)
        val fresh = msgs.value[chat]?.none { it.id == m.id } ?: true
        val mine = m.from == myId
        val looking = chat == openChat && foreground
        val known = chat in chats.value
        upsert(chat, m)
        bumpRow(chat, m, fresh && !mine && !looking)
        typing.update { it + (chat to it[chat].orEmpty().minus(m.from)) }
        // A chat new to this phone: the server's list brings its person or group.
        if (!known) refreshChats()
        if (!fresh || mine) return
        val fetch = ensureUser(m.from)
        if (looking) markRead(chat)
        // Notifier checks the notify and mute settings itself.
        else if (isSecretChat(chat)) Notifier.showSecretMessage(chat)
        // Someone new is named once fetched.
        else scope.launch { fetch?.join(); Notifier.showMessage(chat, groups.value[chat], users.value[m.from], m) }
    }

    fun markRead(chat: String) {
        chats.update { cur -> cur[chat]?.let { cur + (chat to it.copy(unread = 0)) } ?: cur }
        socket.send(if (isGroup(chat)) Frame("read", group = chat) else Frame("read", to = peerOf(chat), secret = isSecretChat(chat).takeIf { it }))
    }

    /** The chat screen went away. */
    fun leaveChat(chat: String) { if (openChat == chat) openChat = null }

    /** The notification and chat-list text of a message. */
    fun preview(m: Message): String = when (m.kind) {
        "voice" -> "🎤 Voice message"
        "image" -> "📷 Photo"
        "video" -> "🎬 Video"
        "file" -> "📎 ${m.file?.name ?: "File"}"
        "poll" -> "📊 ${m.poll?.question ?: "Poll"}"
        else -> if (m.enc != null) plain.value[m.id] ?: "🔐 Encrypted message" else m.text
    }

    /** Fetch a link preview once per URL. */
    suspend fun preview(url: String) { if (url !in previews.value) com.mellarex.app.data.preview(url) }

    fun untranslate(id: String) {
        translated.update { it - id }
        local.saveObj("translated", Local.stringMap, translated.value)
    }

    /** Every five seconds: disappearing messages whose time is up go, stale doc editors drop out. */
    fun tick() {
        val now = System.currentTimeMillis()
        for ((chat, list) in msgs.value) if (list.any { it.expiresAt != null && ts(it.expiresAt) <= now })
            put(chat, list.filter { it.expiresAt == null || ts(it.expiresAt) > now })
        docEditing.update { all -> all.mapValues { (_, m) -> m.filterValues { now - it < 9000 } }.filterValues { it.isNotEmpty() } }
        typing.update { all -> all.mapValues { (_, m) -> m.filterValues { now - it < 6000 } }.filterValues { it.isNotEmpty() } }
    }

    fun sendDocEditing(id: String) { socket.send(Frame("editing", id = id)) }

    // ── SENDING ──────────────────────────────────────────────────────────

    /** A local copy of a message being sent, shown until the server's copy replaces it. */
    fun placeholder(chat: String, kind: String, text: String, cid: String, reply: Message?, file: FileRef?, durationSec: Double): Message {
        val group = isGroup(chat)
        return Message(id = cid, from = myId, to = if (group) chat else peerOf(chat), group = group, kind = kind, text = text,
            file = file, createdAt = nowIso(), duration = durationSec, secret = isSecretChat(chat), cid = cid, pending = true,
            replyTo = reply?.let { ReplyRef(it.id, nameOf(it.from), it.kind, plain.value[it.id] ?: it.text, it.enc != null, it.file?.thumb ?: "") })
    }

    /** Send a frame and keep it until its echo arrives; [watchUnsent] retries it meanwhile. */
    fun track(f: Frame) {
        val chat = f.group ?: if (f.secret == true) secretOf(f.to ?: "") else f.to ?: ""
        f.cid?.let { unsent[it] = Triple(chat, f, System.currentTimeMillis()) }
        socket.send(f)
    }

    /** Frames without an echo are sent again every 10 s while online; after two minutes the message is marked failed. */
    suspend fun watchUnsent() {
        while (true) {
            delay(10_000)
            val now = System.currentTimeMillis()
            for ((cid, e) in unsent.toList()) {
                val (chat, f, at) = e
                if (now - at > 120_000) { unsent.remove(cid); mapMsg(chat) { if (it.cid == cid) it.copy(failed = true) else it } }
                else if (socket.isOnline) socket.send(f)
            }
        }
    }

    fun sendText(chat: String, text: String, reply: Message? = null) {
        val body = text.trim()
        if (body.isEmpty()) return
        val cid = newCid()
        val m = placeholder(chat, "text", body, cid, reply, null, 0.0)
        val secret = isSecretChat(chat)
        try {
            val sealed = if (secret) e2ee.seal(myId, users.value[peerOf(chat)]?.pubKey ?: "", body) else null
            if (sealed != null) plain.update { it + (cid to body) }
            upsert(chat, m); bumpRow(chat, m, false)
            val group = isGroup(chat)
            track(Frame("msg", cid = cid, to = if (group) null else peerOf(chat), group = if (group) chat else null, kind = "text",
                text = sealed?.first ?: body, enc = sealed?.second, replyTo = reply?.id, secret = secret.takeIf { it }))
            Sfx.play(Sfx.S.Send, Sfx.H.Click)
        } catch (e: Exception) {
            toast(e.message ?: "Couldn’t send the message.")
        }
    }

    /** Voice: uses the pre-recorded file instead of text. */
    suspend fun sendVoice(chat: String, file: File, secs: Double, reply: Message?) {
        val cid = newCid()
        val ref = FileRef(cid, file.name, "audio/mp4", file.length(), local = file.path)
        val message = placeholder(chat, kind = "voice", text = "", cid = cid, reply = reply, file = ref, durationSec = secs)
        upsert(chat, message)
        bumpRow(chat, message, false)
        Sfx.play(Sfx.S.Send, Sfx.H.Click)
        try {
            val up = Api.upload(file, file.name, "audio/mp4")
            val group = isGroup(chat)
            // Swap in the server file ref but keep the local path, so the sender's copy still plays from
            // disk.
            mapMsg(chat) { if (it.cid == cid) it.copy(file = up.copy(local = file.path)) else it }
            track(Frame("msg", cid = cid, to = if (group) null else peerOf(chat),
                group = if (group) chat else null, kind = "voice", file = up, replyTo = reply?.id,
                duration = secs, secret = if (isSecretChat(chat)) true else null))
        } catch (e: Exception) {
            // The placeholder stays in the chat, marked failed.
            mapMsg(chat) { if (it.cid == cid) it.copy(failed = true) else it }
            Sfx.play(Sfx.S.Error, Sfx.H.Error)
            toast(e.message ?: "Couldn’t send the voice message.")
        }
    }

    /** A picked photo, video or file: shown at once from disk, prepared, uploaded, then sent. */
    suspend fun sendPicked(chat: String, picked: Picked, caption: String?, reply: Message?, start: Double = 0.0, end: Double = 0.0) {
        val cid = newCid()
        val text = caption?.trim().orEmpty()
        val ref = FileRef(cid, picked.name, picked.mime, picked.file.length(), local = picked.file.path)
        val m = placeholder(chat, picked.kind, text, cid, reply, ref, 0.0).copy(prep = 0)
        upsert(chat, m); bumpRow(chat, m, false)
        try {
            val prep = prepareFirstPicked(picked, start, end)
            val up = Api.upload(prep.file, prep.name, prep.mime)
            val poster = prep.poster?.let { Api.upload(it, "poster.jpg", "image/jpeg").id } ?: ""
            val file = up.copy(thumb = prep.thumb, w = prep.w, h = prep.h, poster = poster)
            mapMsg(chat) { if (it.cid == cid) it.copy(file = file.copy(local = prep.file.path, localPoster = prep.poster?.path ?: ""), duration = prep.duration, prep = -1) else it }
            val group = isGroup(chat)
            track(Frame("msg", cid = cid, to = if (group) null else peerOf(chat), group = if (group) chat else null, kind = picked.kind,
                text = text.ifEmpty { null }, file = file, replyTo = reply?.id, duration = prep.duration.takeIf { it > 0 },
                secret = isSecretChat(chat).takeIf { it }))
        } catch (e: Exception) {
            mapMsg(chat) { if (it.cid == cid) it.copy(failed = true, prep = -1) else it }
            toast(e.message ?: "Couldn’t send the file.")
        }
    }

    /** Toggle my reaction [emoji] on [m]. */
    fun react(m: Message, emoji: String) {
        val chat = chatOf(m)
        mapMsg(chat) { x ->
            if (x.id != m.id) x else {
                val who = x.reactions[emoji].orEmpty()
                val next = if (myId in who) who - myId else who + myId
                x.copy(reactions = if (next.isEmpty()) x.reactions - emoji else x.reactions + (emoji to next))
            }
        }
        socket.send(Frame("react", id = m.id, emoji = emoji))
    }

    /** My full new selection in a poll; empty clears my vote. */
    fun vote(m: Message, options: List<Int>) {
        mapMsg(chatOf(m)) { x ->
            val p = x.poll
            if (x.id != m.id || p == null) x
            else x.copy(poll = p.copy(votes = if (options.isEmpty()) p.votes - myId else p.votes + (myId to options)))
        }
        socket.send(Frame("vote", id = m.id, options = options))
    }

    fun edit(m: Message, text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        val chat = chatOf(m)
        try {
            val sealed = if (m.enc != null) e2ee.seal(myId, users.value[peerOf(chat)]?.pubKey ?: "", body) else null
            if (sealed != null) plain.update { it + (m.id to body) }
            mapMsg(chat) { if (it.id == m.id) it.copy(text = sealed?.first ?: body, enc = sealed?.second ?: it.enc, editedAt = nowIso()) else it }
            socket.send(Frame("edit", id = m.id, text = sealed?.first ?: body, enc = sealed?.second))
        } catch (e: Exception) {
            toast(e.message ?: "Couldn’t edit the message.")
        }
    }

    /** Delete with five seconds to undo: hidden at once, the delete frame goes when the time is up. */
    fun delete(m: Message) {
        val chat = chatOf(m)
        val undone = Ref.BooleanRef()
        mapMsg(chat) { if (it.id == m.id) it.copy(deleted = true) else it }
        toast("Message deleted", action = "Undo", duration = 5000) {
            undone.element = true
            mapMsg(chat) { if (it.id == m.id) it.copy(deleted = m.deleted) else it }
        }
        scope.launch { delayedDelete(undone, m) }
    }

    // ── FRAMES ───────────────────────────────────────────────────────────

    /** Every frame the server sends comes here, on the main thread. */
    fun onFrame(f: Frame) {
        when (f.t) {
            "msg", "edit", "react", "vote" -> f.msg?.let { onMessage(it) }
            "delete" -> f.msg?.let { onMessage(it.copy(deleted = true)) }
            // Receipts: my messages [ids] to [peer] were delivered or read, or [from] read [group] up to [at].
            "delivered", "read" -> {
                val from = f.peer ?: f.from ?: return
                val at = f.at ?: nowIso()
                if (f.group != null && f.t == "read") {
                    groupReads.update { it + (f.group to (it[f.group].orEmpty() + (from to ts(at)))) }
                    return
                }
                val chat = if (f.secret == true) secretOf(from) else from
                mapMsg(chat) {
                    if (it.from != myId || it.pending || (f.ids?.contains(it.id) ?: (ts(it.createdAt) <= ts(at))) != true) it
                    else if (f.t == "read") it.copy(readAt = it.readAt ?: at, deliveredAt = it.deliveredAt ?: at)
                    else it.copy(deliveredAt = it.deliveredAt ?: at)
                }
            }
            "presence" -> {
                val id = f.id ?: f.from ?: return
                presence.update { it + (id to Presence(f.online == true, f.lastSeen)) }
            }
            "typing" -> onTyping(f)
            "editing" -> {
                val id = f.id ?: return
                val from = f.from ?: return
                docEditing.update { it + (id to (it[id].orEmpty() + (from to System.currentTimeMillis()))) }
            }
            "group" -> {
                val g = f.g
                if (g != null && myId in g.members) {
                    groups.update { it + (g.id to g) }
                    chats.update { cur -> cur[g.id]?.let { cur + (g.id to it.copy(group = g)) } ?: (linkedMapOf(g.id to ChatRow(group = g)) + cur) }
                } else (g?.id ?: f.group)?.let { groupGone(it) }
            }
            "group_gone" -> f.group?.let { groupGone(it) }
            "secret_end" -> f.peer?.let { secretGone(it) }
            // 1:1 call frames go to the Calls engine, group-call frames to GroupCalls.
            "call" -> Calls.onFrame(f)
            "gcall" -> GroupCalls.onFrame(f)
            // A refused frame: its message, if it was one, is marked failed.
            "error" -> {
                f.cid?.let { cid -> unsent.remove(cid)?.let { (chat) -> mapMsg(chat) { if (it.cid == cid) it.copy(failed = true) else it } } }
                f.error?.let { toast(it) }
            }
        }
    }

    // ── TRANSLATION, PINS, PRIVACY ───────────────────────────────────────

    /** Server-side translation; a 402 opens the Premium screen. */
    private suspend fun serverTranslate(list: List<Message>) {
        // Send at most 40 messages per request, skipping encrypted, deleted, blank or already translated
        // ones.
        val pending = list.filter { it.kind == "text" && it.text.isNotBlank() && it.enc == null && !it.deleted && !translated.value.containsKey(it.id) }.take(40)
        if (pending.isEmpty()) return
        // Results pair with messages by position, so any message left without a result is picked up
        // again next call.
        runCatching { Api.translate(pending.map { it.text }, language()) }
            .onSuccess { texts ->
                translated.update { it + pending.zip(texts.texts).associate { (m, t) -> m.id to t } }
                // Keep only the newest 4000 translations by insertion order before saving.
                val keep = translated.value.entries.toList().takeLast(4000).associate { it.key to it.value }
                local.saveObj("translated", Local.stringMap, keep)
            }
            .onFailure { e ->
                if (e is ApiError && e.status == 402) Nav.push(Route.Premium) else toast(e.message ?: "Couldn’t translate.")
            }
    }

    // Pins
    suspend fun setPinned(on: Boolean, chat: String) {
        try {
            val cur = me.value?.pinned ?: emptyList()
            // The five-chat limit applies only to pinning. Unpinning always goes through.
            if (on && cur.size >= 5) return toast("You can pin up to 5 chats.")
            setMe(Api.setPinned(if (on) (cur + chat).distinct() else cur - chat)); toast(if (on) "Pinned" else "Unpinned")
        } catch (e: ApiError) {
            if (e.status == 401) logout() else toast(e.message ?: "Something went wrong.")
        } catch (e: Exception) {
            toast(e.message ?: "Something went wrong.")
        }
    }

    // Privacy
    suspend fun setPrivacy(vararg fields: Pair<String, Any?>) {
        try {
            meLock.withLock { setMe(Api.setPrivacy(*fields)) }
        } catch (e: ApiError) {
            if (e.status == 401) logout() else toast(e.message ?: "Something went wrong.")
        } catch (e: Exception) {
            toast(e.message ?: "Something went wrong.")
        }
    }

    // ── STORIES AND MEDIA ────────────────────────────────────────────────

    /** Send files shared or picked into [chat]; the caption and reply go with the first. */
    fun sendFiles(chat: String, uris: List<Uri>, caption: String, reply: Message? = null) {
        scope.launch { com.mellarex.app.data.sendFiles(uris, chat, caption, reply) }
    }

    /** Post a picked photo or video as my story, with a caption, a video range and music. */
    fun postStoryFile(picked: Picked, caption: String?, start: Double, end: Double, music: StoryMusic? = null) {
        scope.launch { com.mellarex.app.data.postStoryFile(picked, start, end, caption.orEmpty(), music) }
    }

    /** A text reply to [story], sent to its owner as a message tied to the story. */
    fun replyStory(story: Story, text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        val cid = newCid()
        val m = placeholder(story.owner, "story", body, cid, null, null, 0.0).copy(story = story.id)
        upsert(story.owner, m); bumpRow(story.owner, m, false)
        track(Frame("msg", cid = cid, to = story.owner, kind = "story", text = body, id = story.id))
    }

    // ── CHATS (chat screen: call card, group-call note) ──────────────────

    /** Group calls running now: group → who is in the room; the group-call engine keeps it. */
    val rooms = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    fun callLength(secs: Int): String = duration(secs.toDouble())

    /** Who is typing where: chat → (user → millis of their last typing frame); [tick] drops the stale. */
    val typing = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())

    private fun onTyping(f: Frame) {
        val from = f.from ?: return
        val chat = f.group ?: if (f.secret == true) secretOf(from) else from
        typing.update { it + (chat to (it[chat].orEmpty() + (from to System.currentTimeMillis()))) }
    }

    /** Tell the chat's other side that I'm typing. */
    fun sendTyping(chat: String) {
        socket.send(if (isGroup(chat)) Frame("typing", group = chat) else Frame("typing", to = peerOf(chat), secret = isSecretChat(chat).takeIf { it }))
    }

    fun endSecret(chat: String) { scope.launch { endSecretGuard(chat) } }

    fun setTimer(chat: String, secs: Int) { scope.launch { SetTimerGuard(chat, secs)() } }

    fun schedule(chat: String, text: String, at: Long) { scope.launch { scheduleGuarded(chat, text, at) } }

    fun sendPoll(chat: String, question: String, options: List<String>, multi: Boolean) {
        val group = isGroup(chat)
        val cid = newCid()
        val poll = Poll(question.trim(), options.map { it.trim() }.filter { it.isNotEmpty() }, multi)
        val m = placeholder(chat, "poll", "", cid, null, null, 0.0).copy(poll = poll)
        upsert(chat, m); bumpRow(chat, m, false)
        track(Frame("msg", cid = cid, to = if (group) null else peerOf(chat), group = if (group) chat else null, kind = "poll", poll = poll))
    }

    /** The call card's line for a call that didn't run to an end. */
    fun callText(m: Message): String {
        val mine = m.from == myId
        return when (m.call?.status) {
            "missed" -> if (mine) "They didn’t answer" else "Missed"
            "declined" -> if (mine) "They declined" else "You declined"
            else -> if (mine) "You called" else "Called you"
        }
    }

    // ── PEOPLE AND GROUPS ────────────────────────────────────────────────

    /** A group as the server sent it: the group and its people into the store, its chat row kept current. */
    fun applyGroup(v: GroupView) {
        val g = v.group
        users.update { it + v.people.associateBy { u -> u.id } }
        groups.update { it + (g.id to g) }
        chats.update { cur -> cur[g.id]?.let { cur + (g.id to it.copy(group = g)) } ?: cur }
        persistIndex()
    }

    /** A new group with [ids]; its chat row goes to the top. Returns the group's chat id. */
    suspend fun createGroup(name: String, ids: List<String>): String {
        val v = Api.createGroup(name.trim(), ids)
        applyGroup(v)
        chats.update { linkedMapOf(v.group.id to ChatRow(group = v.group)) + (it - v.group.id) }
        persistIndex()
        return v.group.id
    }

    // ── COMPANION ────────────────────────────────────────────────────────

    /** The AI companion's setup and conversation, kept on this phone only. */
    val companion = MutableStateFlow(CompanionState())
    private val turnsSer = ListSerializer(CompanionTurn.serializer())

    fun setCompanion(cfg: CompanionCfg) {
        companion.update { it.copy(cfg = cfg) }
        local.saveObj("companion_cfg", CompanionCfg.serializer(), cfg)
    }

    /** My turn goes into the conversation at once; the companion's reply follows it. */
    fun sendCompanion(text: String) {
        val st = companion.value
        val cfg = st.cfg ?: return
        val body = text.trim()
        if (body.isEmpty() || st.busy) return
        val next = st.msgs + CompanionTurn("user", body)
        companion.value = st.copy(msgs = next, busy = true)
        local.saveObj("companion_msgs", turnsSer, next.takeLast(400))
        scope.launch { com.mellarex.app.data.sendCompanion(cfg, next) }
    }

    fun clearCompanion() {
        companion.update { it.copy(msgs = emptyList()) }
        local.saveObj("companion_msgs", turnsSer, emptyList())
    }

    // ── TRANSLATION ──────────────────────────────────────────────────────

    /** The chat's translate action: secret messages on the phone only (the server never sees them), the rest through the server. */
    fun translate(list: List<Message>, quiet: Boolean = false) {
        val (secret, open) = list.partition { it.secret || it.enc != null }
        scope.launch {
            if (secret.isNotEmpty()) translateMessages(secret, quiet)
            if (open.isNotEmpty()) serverTranslate(open)
        }
    }

    // ── BLUEPRINT ────────────────────────────────────────────────────────

    /** The app's blueprint, from the address in Prefs.blueprintUrl. */
    suspend fun blueprint(): kotlinx.serialization.json.JsonObject = com.mellarex.app.ui.screens.fetchBlueprint()
}
