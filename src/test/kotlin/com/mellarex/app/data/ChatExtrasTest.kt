/*
 * Tests Repo's chat features against an in-process Server. up registers Cat through Repo and Bob
 * over raw HTTP, then opens Bob's WebSocket, whose frames go into got, and waits until the server
 * holds both links. Tests act through Repo and use bobGets to check what Bob receives and bobSends
 * to inject his frames. waitFor polls Repo's flows or the HTTP API while idling the main looper.
 * down closes the links and empties Repo's shared state.
 */
package com.mellarex.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.Notifier
import com.mellarex.server.Server
import com.mellarex.server.online
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Typing, polls, scheduled messages and the disappearing timer, between Cat (Repo) and Bob (a plain socket). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatExtrasTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server.
     */
    private val server = Server()
    private val got = LinkedBlockingQueue<Frame>()
    private lateinit var bob: WebSocket
    private lateinit var bobId: String

    @Before fun up() {
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Notifier.channels(ctx)   // as App does at start
        Repo.init(ctx)
        runBlocking { Repo.register("cat", "Cat", "secret1") }
        val body = """{"username":"bob","name":"Bob","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val s = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
        bobId = s.user.id
        bob = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        // Both links, Bob's as the server holds it: a frame sent before it registers never reaches him.
        waitFor("the live links") { Repo.socket.isOnline && synchronized(server.lock) { server.online(bobId) } }
    }

    @After fun down() {
        bob.close(1000, null)
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        // Repo outlives the test: the next one starts without these chats.
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        server.stop()
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each poll waits up to 10 ms, and a frame that fails ok is discarded rather than kept for a
     * later check.
     */
    private fun bobGets(ok: (Frame) -> Boolean) = waitFor("bob's frame") { got.poll(10, TimeUnit.MILLISECONDS)?.let(ok) == true }

    private fun bobSends(f: Frame) { bob.send(json.encodeToString(Frame.serializer(), f)) }

    @Test fun typingShowsUntilTheMessageComes() {
        Repo.sendTyping(bobId)
        bobGets { it.t == "typing" && it.from == Repo.myId }

        bobSends(Frame("typing", to = Repo.myId))
        // Repo.typing maps a chat id to the set of users typing in it; here both are bob's id.
        waitFor("bob typing") { bobId in Repo.typing.value[bobId].orEmpty() }
        bobSends(Frame("msg", to = Repo.myId, kind = "text", text = "here"))
        waitFor("his message") { Repo.msgs.value[bobId]?.any { it.text == "here" } == true }
        // The arriving message alone clears bob from the typing set, with no separate stop frame.
        assertTrue(Repo.typing.value[bobId].isNullOrEmpty())
    }

    @Test fun pollReachesThePeerAndTakesVotes() {
        // The blank option is dropped before sending, so bob sees only two options.
        Repo.sendPoll(bobId, "Lunch?", listOf("Soup", " ", "Salad"), multi = false)
        bobGets { it.msg?.poll?.options == listOf("Soup", "Salad") }
        // The poll stays pending until the server echoes it back, and the confirmed copy's id is
        // the one bob votes on.
        waitFor("the echo") { Repo.msgs.value[bobId]?.any { it.kind == "poll" && !it.pending } == true }
        val poll = Repo.msgs.value[bobId]!!.first { it.kind == "poll" }

        // options holds option indexes, so 1 selects Salad.
        bobSends(Frame("vote", id = poll.id, options = listOf(1)))
        waitFor("bob's vote") { Repo.msgs.value[bobId]!!.first { it.id == poll.id }.poll?.votes?.get(bobId) == listOf(1) }
    }

    @Test fun timerSetsTheExpiryOfNewMessages() {
        Repo.setTimer(bobId, 3600)
        // The timer, in seconds, is read back from the server's chat settings, so the wait ends
        // only once the server has stored it.
        waitFor("the timer") { runBlocking { Api.chatSettings(bobId) }.timer == 3600 }
        Repo.sendText(bobId, "gone in an hour")
        waitFor("the echo") { Repo.msgs.value[bobId]?.any { it.text == "gone in an hour" && !it.pending } == true }
        // Only the presence of expiresAt is checked, not its value.
        assertNotNull(Repo.msgs.value[bobId]!!.first { it.text == "gone in an hour" }.expiresAt)
    }

    @Test fun scheduledMessageWaitsOnTheServer() {
        // Set an hour ahead, so the message is still waiting on the server throughout the test.
        Repo.schedule(bobId, "later, bob", System.currentTimeMillis() + 3_600_000)
        waitFor("the schedule") { runBlocking { Api.scheduled(bobId) }.isNotEmpty() }
        assertEquals("later, bob", runBlocking { Api.scheduled(bobId) }.single().text)
        // Nothing scheduled enters the local chat before its time.
        assertTrue(Repo.msgs.value[bobId].isNullOrEmpty())
    }
}
