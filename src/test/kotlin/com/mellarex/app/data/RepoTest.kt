/*
 * Checks Repo's session handling and live socket link against an in-process Server started before
 * each test. up only starts the server and stores its loopback URL in Prefs. Repo.init is left to
 * each test, so saved Prefs can be arranged first, as unauthorizedSignsOut does. down stops the
 * link and clears me and Api.token, since Repo and Api are singletons that keep state between
 * tests.
 */
package com.mellarex.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.server.Server
import com.mellarex.server.online
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Repo's session and live link against the replacement server, started in-process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RepoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: Server

    @Before fun up() {
        server = Server()
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
    }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    /** Runs the main looper (Repo's scope and the socket's callbacks) until [ok] holds. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // Gives each condition one minute. Every round idles the looper once and sleeps 20 ms, so
        // background socket threads also get time.
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The first half leaves a token in Prefs. The second half clears only memory, so the matching
     * id and username after init can only come from what Prefs saved. The link must then reconnect
     * with that token.
     */
    @Test fun registerThenSignInAgainFromSavedToken() {
        Repo.init(ctx)
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor("the live link") { Repo.socket.isOnline }
        // E2EE key uploaded at session start.
        waitFor("the key upload") { Repo.me.value?.pubKey?.isNotEmpty() == true }
        val id = Repo.myId
        assertNotNull(Prefs(ctx).token)

        // A fresh start: nothing in memory, only what Prefs saved.
        Repo.socket.stop(); Repo.me.value = null; Api.token = null
        Repo.init(ctx)
        assertEquals(id, Repo.myId)
        assertEquals("ann", Repo.me.value?.username)
        waitFor("the live link again") { Repo.socket.isOnline }
    }

    @Test fun textReachesPeerAndReplyArrives() {
        val (bobId, bobToken) = signUp("bob")
        val got = LinkedBlockingQueue<Frame>()
        // Bob is a raw OkHttp socket that authenticates by passing his token inside
        // Sec-WebSocket-Protocol, next to the protocol name. Every frame he receives is decoded
        // into got.
        val bob = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.$bobToken").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        Repo.init(ctx)
        runBlocking { Repo.register("cat", "Cat", "secret1") }
        // Both links must be up before sending, so the message reaches Bob's open socket. The
        // server's online table is read under its lock.
        waitFor("the live links") { Repo.socket.isOnline && synchronized(server.lock) { server.online(bobId) } }

        Repo.sendText(bobId, "hello bob")
        var arrived: Message? = null
        // poll waits at most 10 ms, so each round still idles the looper. Frames that are not this
        // text are dropped from the queue.
        waitFor("bob's copy") { got.poll(10, TimeUnit.MILLISECONDS)?.msg?.takeIf { it.text == "hello bob" }?.also { arrived = it } != null }
        assertEquals(Repo.myId, arrived!!.from)
        // The server's copy replaced the placeholder.
        waitFor("the echo") { Repo.msgs.value[bobId]?.singleOrNull()?.pending == false }

        // Bob's reply is a msg frame addressed to Repo.myId, sent straight over his socket.
        bob.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "text", text = "hi cat")))
        waitFor("the reply") { Repo.msgs.value[bobId]?.any { it.text == "hi cat" } == true }
        // Messages keep the order they were sent in. unread is 1 because only Bob's reply counts,
        // not Cat's own message.
        assertEquals(listOf("hello bob", "hi cat"), Repo.msgs.value[bobId]!!.map { it.text })
        assertEquals("hi cat", Repo.chats.value[bobId]?.last?.text)
        assertEquals(1, Repo.chats.value[bobId]?.unread)
        bob.close(1000, null)
    }

    /**
     * A saved token that the server rejects. init restores me from meJson at once, so myId already
     * reads u404. The unauthorized answer must then wipe the token, meJson and chats.
     */
    @Test fun unauthorizedSignsOut() {
        val p = Prefs(ctx)
        p.token = "not-a-token"
        p.meJson = json.encodeToString(User.serializer(), User("u404", "ghost"))
        Repo.init(ctx)
        assertEquals("u404", Repo.myId)
        waitFor("sign-out") { Repo.me.value == null }
        assertNull(p.token)
        assertNull(p.meJson)
        assertTrue(Repo.chats.value.isEmpty())
    }

    /** A second account, made over plain HTTP. */
    private fun signUp(name: String): Pair<String, String> {
        val body = """{"username":"$name","name":"$name","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val r: Response = Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute()
        val s = json.decodeFromString(Session.serializer(), r.body!!.string())
        return s.user.id to s.token
    }
}
