package com.mellarex.app.call

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.server.Server
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Calls as the program runs them from MainActivity (App from the manifest), the other side a plain socket client.
 *  Each test starts the activity itself, the way the launcher or a notification does. */
@RunWith(RobolectricTestRunner::class)
class CallsAppTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }
    private val got = LinkedBlockingQueue<Frame>()
    private var bob: WebSocket? = null
    private val sockets = mutableListOf<WebSocket>()

    @get:Rule val rule = createEmptyComposeRule()

    @After fun down() {
        if (Calls.state.value != null) { Calls.cleanup(); Calls.state.value = null }
        GroupCalls.leave()
        sockets.forEach { it.close(1000, null) }
        Repo.logout()
        Nav.stack.clear(); Nav.tab.value = 0
        server.stop()
    }

    @Test fun answerOnTheIncomingCallNotificationOpensTheAppAndAcceptsTheCall() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bobOnline()
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor("the live link") { Repo.socket.isOnline }
        // The app is in the background, as App's process observer reports it.
        Repo.onForeground(false)
        val sdp = buildJsonObject { put("type", "offer"); put("sdp", "v=0 bob") }
        send(Frame("call", action = "offer", callId = "answer1", to = Repo.myId, video = false, data = sdp))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor("the incoming-call notification") { nm.getNotification(7001) != null }
        val answer = nm.getNotification(7001).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!

        // The system creates the manifest's providers at the process start, Robolectric at their first use: this one
        // starts ProcessLifecycleOwner, whose foreground and background App follows.
        ctx.contentResolver.acquireContentProviderClient("com.mellarex.app.androidx-startup")!!.close()
        ActivityScenario.launch<MainActivity>(shadowOf(answer).savedIntent).use {
            assertEquals("answer1", frame("ann's answer") { it.action == "answer" }.callId)
            waitFor("connected") { Calls.state.value?.phase == Phase.Active }
            // The ringing notification went with the answer.
            assertEquals(null, nm.getNotification(7001))
            // The call goes on in its service; in the background a bubble leads back to it.
            assertTrue(generateSequence { shadowOf(ctx).nextStartedService }.any { s -> s.component?.className == CallService::class.java.name })
            ShadowSettings.setCanDrawOverlays(true)
            val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
            val bubble = { wm.views.any { v -> v.contentDescription == "Return to call" } }
            it.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertTrue(bubble())
            it.moveToState(Lifecycle.State.RESUMED)
            assertFalse(bubble())
            Calls.end()
            frame("ann's end") { it.action == "end" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            waitFor("the call to clear") { Calls.state.value == null }
        }
        // The process goes to the background with the activity, so App's observer is left with nothing to replay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test fun callsTabListsAPastCallAndCallBackStartsOne() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ann = runBlocking { Api.register("ann", "Ann", "secret1") }.user.id
        Api.token = null
        bobOnline()
        // Bob rang and hung up while Ann was away: a missed call in her log.
        send(Frame("call", action = "offer", callId = "c1", to = ann, video = false))
        send(Frame("call", action = "end", callId = "c1", to = ann))
        waitFor("the missed call") { server.calls["c1"]?.status == "missed" && server.calls["c1"]?.endedAt != null }

        // Repo outlives earlier tests, whose servers gave other people the same ids: Bob's name comes from this one.
        Repo.users.value = emptyMap()
        runBlocking { Repo.login("ann", "secret1") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the tabs") { rule.onAllNodesWithContentDescription("Calls").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Calls").performClick()
            waitFor("bob's row") { shown("Bob") && shown("Missed · ", substring = true) }

            rule.onNodeWithContentDescription("Call back").performClick()
            val offer = frame("the call back") { it.action == "offer" }
            assertEquals(Repo.myId, offer.from)
            assertEquals(Phase.Outgoing, Calls.state.value?.phase)
            // Minimised, the call floats as a small box over the tabs; a tap on it brings the call screen back.
            rule.onNodeWithContentDescription("Minimise").performClick()
            waitFor("the mini call") { Calls.state.value?.mini == true && rule.onAllNodesWithText("Calling…").fetchSemanticsNodes().size == 1 }
            rule.onNodeWithText("Calling…").performClick()
            waitFor("the call screen") { Calls.state.value?.mini == false }
            Calls.end()
            // A frame takes the call screen (its endless animations) off before the activity closes.
            rule.mainClock.advanceTimeBy(100)
        }
    }

    /** Ann joins her group's call from the group's page: Cy, already in it, shows in the grid, and Bob, left out, is rung. */
    @Test fun groupCallShowsWhoIsInAndRingsAMemberLeftOut() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val bobId = bobOnline()
        val (cyId, cy) = online("cyra", "Cy", LinkedBlockingQueue())
        Repo.prefs.update { it.copy(setupShown = true) }
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        val gid = runBlocking { Api.createGroup("Team", listOf(bobId, cyId)) }.group.id
        cy.send(json.encodeToString(Frame.serializer(), Frame("gcall", action = "join", group = gid)))
        ActivityScenario.launch(MainActivity::class.java).use {
            Nav.push(Route.GroupInfo(gid))
            waitFor("the group's page") { shown("Voice") }
            rule.onNodeWithText("Voice").performClick()
            waitFor("cy's tile") { GroupCalls.state.value?.room == listOf(cyId) && shown("Cy") && shown("You") }
            got.clear()
            rule.onNodeWithContentDescription("Add people").performClick()
            waitFor("bob in the sheet") { shown("Ring") }
            rule.onNodeWithText("Ring").performClick()
            waitFor("bob's ring") { generateSequence { got.poll() }.any { f -> f.t == "gcall" && f.action == "ring" && f.from == Repo.myId && f.group == gid } }
            waitFor("ringing") { shown("Ringing…") }
        }
    }

    /** The phone in a 1:1 chat's header rings the other person, as the profile's Call tile does. */
    @Test fun phoneInAChatStartsAVoiceCall() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val bobId = bobOnline()
        Repo.prefs.update { it.copy(setupShown = true) }
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        ActivityScenario.launch(MainActivity::class.java).use {
            Nav.openChat(bobId)
            waitFor("the chat's phone") { rule.onAllNodesWithContentDescription("Call").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Call").performClick()
            val offer = frame("the offer") { it.action == "offer" }
            assertEquals(Repo.myId, offer.from)
            assertFalse(offer.video == true)
            Calls.end()
            rule.mainClock.advanceTimeBy(100)
        }
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun send(f: Frame) { bob!!.send(json.encodeToString(Frame.serializer(), f)) }

    /** Runs the main looper until bob's socket has a call frame that [ok] accepts. */
    private fun frame(what: String, ok: (Frame) -> Boolean): Frame {
        var hit: Frame? = null
        waitFor(what) { generateSequence { got.poll(5, TimeUnit.MILLISECONDS) }.firstOrNull { it.t == "call" && ok(it) }?.also { hit = it } != null }
        return hit!!
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + runCatching { rule.onAllNodes(isRoot()).printToString(100) }.getOrNull() }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    private fun bobOnline(): String = online("bob", "Bob", got).let { (id, socket) -> bob = socket; id }

    /** A second account with its own socket, the frames it gets going to [frames]. */
    private fun online(username: String, name: String, frames: LinkedBlockingQueue<Frame>): Pair<String, WebSocket> {
        val body = """{"username":"$username","name":"$name","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val s = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
        var open = false
        val socket = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { open = true }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += json.decodeFromString(Frame.serializer(), text) }
            })
        waitFor("$username's socket") { open }
        sockets += socket
        return s.user.id to socket
    }
}
