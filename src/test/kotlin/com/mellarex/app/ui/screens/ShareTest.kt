/*
 * Launches MainActivity with a text ACTION_SEND intent and checks that the share sheet sends the
 * text to the chosen chat on an in-process Server and then opens that chat. A second account opens
 * its own okhttp WebSocket and sends a message frame first, so the signed-in account has a chat to
 * pick. The empty compose rule is used because ActivityScenario starts the activity. down() clears
 * Repo's message and chat maps, Nav.stack and MainActivity.shared, all static state.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing into the app: another app's ACTION_SEND reaches MainActivity (App from the manifest), the sheet sends it. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server starts and Prefs is pointed at it while the test instance is built, before the
     * test body runs.
     */
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun down() {
        Repo.logout()
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        Nav.stack.clear(); MainActivity.shared.value = null
        server.stop()
    }

    /**
     * Idles the main looper every 20 ms until [ok] holds, failing after 20 s with [what] in the
     * message.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun sharedTextIsSentToTheChosenChatWhichOpens() {
        // Bob has written to Cat, so his chat is in her list.
        val bob = runBlocking { Api.register("bob", "Bob", "secret12") }
        runBlocking { Repo.register("cat", "Cat", "secret12") }
        var open = false
        val socket = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${bob.token}").build(),
            object : WebSocketListener() { override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { open = true } })
        // The frame is sent only after onOpen has set the flag.
        waitFor("bob's link") { open }
        socket.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "text", text = "hi cat")))
        // The chat is keyed by bob's user id once the message reaches Repo over the signed-in
        // account's own socket.
        waitFor("bob's chat") { Repo.chats.value[bob.user.id] != null }

        val send = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "look at this")
        ActivityScenario.launch<MainActivity>(send).use {
            // Both the sheet's title and bob's row must be composed before the tap.
            waitFor("the share sheet") { shown("Send to…") && shown("Bob") }
            // The sheet's row, above the chat list's.
            rule.onAllNodesWithText("Bob").onLast().performClick()
            waitFor("the message on the server") {
                // The server's stored messages are read under its lock, matching both recipient
                // and text.
                synchronized(server.lock) { server.msgs.values.any { m -> m.to == bob.user.id && m.text == "look at this" } }
            }
            // After sending, the app opens bob's chat and clears the shared content.
            waitFor("the chat") { Nav.stack.lastOrNull() == Route.Chat(bob.user.id) && MainActivity.shared.value == null }
        }
        // Close code 1000 is a normal closure.
        socket.close(1000, null)
    }
}
