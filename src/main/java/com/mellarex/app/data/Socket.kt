package com.mellarex.app.data

import android.os.Handler
import android.os.Looper

import java.net.URLEncoder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live link to the server. The token is sent either in the subprotocol pair
 * ['mellarex', 'auth.<token>'] or, as a fallback, in the URL query.
 */
class Socket(private val onFrame: (Frame) -> Unit) {

    private val _state = MutableStateFlow(Conn.Offline)
    val state: StateFlow<Conn> = _state

    var onOpen: (() -> Unit)? = null

    /** Fired when the server refused twice running with 401/403: we've
     *  stopped reconnecting and gone Offline. */
    var onRefused: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var wanted = false
    private var open = false
    private var attempt = 0

    /** Frames written while the link is down, replayed in order on reconnect.
     *
     *  Held in memory only, gone if the process dies.
     *
     *  `send` queues only the frames that are a human deciding something —
     *  speaking, deleting, reacting, editing, voting; `sendQueued` queues
     *  whatever it is given.
     *
     *  Main-thread only: socket callbacks hop through [main] before they
     *  touch this. */
    private val queue = ArrayDeque<String>()

    /**
     * Whether the token goes in the subprotocol header (true) or in the URL
     * query (false). Flipped when a handshake that never succeeded is
     * rejected with 400 or 401.
     */
    private var viaHeader = true

    /**
     * Open, and keep it open. Does nothing if already started.
     */
    fun start() {
        if (wanted) return
        wanted = true
        connectNow()
    }

    fun stop() {
        wanted = false
        // Without this a pending retry would reopen the link after stop.
        main.removeCallbacks(reconnect)
        ws?.close(1000, null)
        ws = null
        open = false
        // Frames still waiting are discarded, not kept for the next start.
        queue.clear()
        _state.value = Conn.Offline
    }

    /**
     * Bring a dead link back *now*, resetting the backoff. Does nothing unless
     * started, or while a socket is open or still connecting.
     */
    fun kick() {
        if (!wanted || open || ws != null) return
        main.removeCallbacks(reconnect)
        attempt = 0
        connectNow()
    }

    private fun connectNow() {
        // Without a token nothing is opened and no retry is scheduled.
        val token = Api.token ?: return
        // A non-null ws means a socket is open or still connecting, so at most one exists at a
        // time.
        if (ws != null) return

        _state.value = Conn.Connecting

        val wspath = Api.base.replaceFirst("http", "ws") + "/api/ws"
        val req = if (viaHeader)
            Request.Builder()
                .url(wspath)
                .header("Sec-WebSocket-Protocol", "mellarex, auth.$token")
                .build()
        else
            // URL fallback: the same token as a query parameter.
            Request.Builder()
                .url("$wspath?token=${URLEncoder.encode(token, "UTF-8")}")
                .build()

        ws = Api.http.newWebSocket(req, object : WebSocketListener() {
            /**
             * Every callback is marshalled to the main thread and matched against
             * [ws], so a stale socket's callbacks are a no-op.
             */
            override fun onOpen(s: WebSocket, resp: Response) {
                main.post {
                    if (ws !== s) return@post
                    open = true
                    attempt = 0
                    _state.value = Conn.Online
                    // Drain in arrival order before anything new is written.
                    while (queue.isNotEmpty()) s.send(queue.removeFirst())
                    onOpen?.invoke()
                }
            }

            override fun onMessage(s: WebSocket, text: String) {
                // Parsed on the socket thread; an undecodable frame is dropped without notice.
                val frame = runCatching { json.decodeFromString<Frame>(text) }.getOrNull() ?: return
                main.post { if (ws === s) onFrame(frame) }
            }

            override fun onClosing(s: WebSocket, code: Int, reason: String) {
                s.close(1000, null)
            }

            override fun onClosed(s: WebSocket, code: Int, reason: String) {
                main.post { dropped(s) }
            }

            override fun onFailure(s: WebSocket, t: Throwable, resp: Response?) {
                main.post { dropped(s, resp?.code) }
            }
        })
    }

    /**
     * Set after one 401/403; a second one in a row stops reconnecting.
     */
    private var refusedOnce = false

    /**
     * The current socket went away: retry with backoff, unless the server has
     * refused us twice running.
     */
    private fun dropped(s: WebSocket, code: Int? = null) {
        // Callbacks of a socket already replaced or stopped must not clear the current one or
        // schedule a retry.
        if (ws !== s) return
        // A handshake that never succeeded was rejected with 400 or 401:
        // try the other way of sending the token next time.
        if (!open && (code == 400 || code == 401))
            // This runs before the refusal check, so a 401 both switches the token transport and
            // counts towards the two-refusal stop.
            viaHeader = !viaHeader
        when {
            code == 401 || code == 403 -> {
                if (refusedOnce) {
                    // Clearing wanted lets a later start open the link again.
                    ws = null; open = false; wanted = false
                    _state.value = Conn.Offline
                    onRefused?.invoke()
                    return
                }
                refusedOnce = true
            }
            // A network failure or a normal close clears an earlier refusal.
            code == null || code in 200..299 -> refusedOnce = false
        }
        ws = null
        open = false
        _state.value = Conn.Offline
        if (!wanted) return
        // 800ms, doubling to a 15s ceiling.
        val delay = minOf(15_000L, 800L shl minOf(attempt++, 5))
        main.postDelayed(reconnect, delay)
    }

    private val reconnect = Runnable { connectNow() }

    fun send(f: Frame): Boolean {
        val text = json.encodeToString(Frame.serializer(), f)
        if (open && ws?.send(text) == true) return true
        // Frames of other types are lost while the link is down, and false is returned either way.
        if (f.t in QUEUED) queue.addLast(text)
        return false
    }

    /**
     * Sends now if the link is up; otherwise queues the frame, whatever its
     * type, and starts or kicks the link.
     */
    fun sendQueued(f: Frame) {
        val text = json.encodeToString(Frame.serializer(), f)
        if (open && ws?.send(text) == true) return
        queue.addLast(text)
        // start only does anything when not yet wanted, and kick resets the backoff only when no
        // socket exists.
        start()
        kick()
    }

    val isOnline get() = open

    companion object {
        private val QUEUED = setOf("msg", "delete", "react", "edit", "vote")
    }
}
