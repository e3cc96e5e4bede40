/*
 * Runs a whole secret chat between Cat, who is signed in through Repo, and Bob, who is driven by
 * plain HTTP calls and a raw WebSocket. Bob's key pair is made with Repo.e2ee on this same device.
 * That lets the test upload his public key and also open what Cat seals for him. The compose rule
 * hosts VerifyScreen near the end. down closes Bob's socket and resets Repo's singletons,
 * including msgs and chats, and the Nav stack, before stopping the server.
 */
package com.mellarex.app.data

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.Notifier
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.screens.VerifyScreen
import com.mellarex.app.withComponentActivity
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A secret chat from Cat (Repo) to Bob (a plain socket whose key this phone's store holds): start, seal, verify, end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecretChatTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = Server()
    /**
     * Holds every frame Bob's socket receives, in arrival order. The test drains it with poll, so
     * frames it skips are gone for later waits.
     */
    private val got = LinkedBlockingQueue<Frame>()
    private var bob: WebSocket? = null
    private val rule = createComposeRule()

    @get:Rule val chain = withComponentActivity(rule)

    @After fun down() {
        bob?.close(1000, null)
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        // Repo outlives the test: the next one starts without these chats.
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        Nav.stack.clear()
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
     * Sends a request as the holder of token; a null body gives a bodyless request. It returns the
     * response text without checking the status.
     */
    private fun call(method: String, path: String, token: String, body: String?): String =
        Api.http.newCall(Request.Builder().url(Api.base + path).header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()

    @Test fun startSealVerifyEnd() {
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Notifier.channels(ctx)   // as App does at start
        Repo.init(ctx)
        runBlocking { Repo.register("cat", "Cat", "secret1") }
        // Waits until Cat's public key is on me before Bob's account and the sealing steps begin.
        waitFor("my key") { Repo.me.value?.pubKey?.isNotEmpty() == true }
        val s = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register")
                .post("""{"username":"bob","name":"Bob","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build())
                .execute().body!!.string())
        val bobId = s.user.id
        // Bob's phone: a key of his own, uploaded as the app does at session start.
        val bobPub = Repo.e2ee.ensure(bobId)
        // Bob's public key goes up under his own token, so the server attaches it to his user.
        call("PUT", "/api/me/key", s.token, """{"pub":"$bobPub"}""")
        bob = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        waitFor("the live links") { Repo.socket.isOnline && synchronized(server.lock) { server.online(bobId) } }

        // As his profile does on opening: his user, with the key, fetched.
        Repo.refreshUser(bobId)
        waitFor("his key") { Repo.users.value[bobId]?.pubKey == bobPub }
        // The chat id is taken from Bob's id before the chat starts, so the route and the messages
        // can be matched against it.
        val chat = Repo.secretOf(bobId)
        Repo.startSecret(bobId)
        // Starting pushes a Route.Chat with that id, and the chat must hold a system note before
        // anything is sent.
        waitFor("the secret chat opened") { (Nav.stack.lastOrNull() as? Route.Chat)?.id == chat }
        waitFor("its first note") { Repo.msgs.value[chat]?.any { it.kind == "system" } == true }

        Repo.sendText(chat, "psst")
        var sealed: Message? = null
        // Only the text frame is Cat's message; system and other frames are skipped.
        waitFor("bob's copy") { got.poll(10, TimeUnit.MILLISECONDS)?.msg?.takeIf { it.kind == "text" }?.also { sealed = it } != null }
        // The server carries something other than the plain text. Opening it under Bob's id in
        // this shared store still yields psst.
        assertNotEquals("psst", sealed!!.text)
        assertEquals("psst", Repo.e2ee.open(bobId, sealed!!))
        // Both sides read the same safety code.
        val mine = Repo.e2ee.myPub(Repo.myId)
        assertEquals(Repo.e2ee.securityCode(mine, bobPub), Repo.e2ee.securityCode(bobPub, mine))
        // Bob's key changes (a new phone): the verify screen shows the new code but keeps the old key pinned.
        val newPub = Repo.e2ee.ensure("$bobId-new")
        call("PUT", "/api/me/key", s.token, """{"pub":"$newPub"}""")
        // The new key is awaited only after VerifyScreen is shown, and the wait for idle lets the
        // screen settle before the pinned key is checked.
        rule.setContent { VerifyScreen(bobId) }
        waitFor("his new key") { Repo.users.value[bobId]?.pubKey == newPub }
        rule.waitForIdle()
        // keyChanged holds because the pinned key is still bobPub while Bob's user now carries
        // newPub.
        assertTrue(Repo.e2ee.keyChanged(Repo.myId, bobId, newPub))

        // Ending must remove both the chat entry and its messages, and Bob must get a secret_end
        // frame. The poll discards any frames queued ahead of it.
        Repo.endSecret(chat)
        waitFor("the chat gone") { chat !in Repo.chats.value && Repo.msgs.value[chat] == null }
        waitFor("bob told") { got.poll(10, TimeUnit.MILLISECONDS)?.t == "secret_end" }
        assertNull(Repo.chats.value[chat])
    }
}
