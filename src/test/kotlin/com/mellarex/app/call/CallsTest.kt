/*
 * Drives Calls and GroupCalls end to end against an in-process Server that starts fresh for each
 * test. The app signs in through Repo and its socket, while a second account on a raw OkHttp
 * WebSocket plays the peer: the frames it receives are queued in got, and sendAsBob injects frames
 * as bob. Tests move time forward by idling Robolectric's main looper, which fires the app's
 * scheduled timers, and use waitFor to poll until the state under test appears. Each test calls
 * bobOnline first to get the id it calls or hears from. down resets the shared singletons so the
 * next test starts with no call.
 */
package com.mellarex.app.call

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.Notifier
import com.mellarex.app.data.Api
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.screens.CallScreen
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import java.time.Duration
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/** 1:1 and group calls against the replacement server, the other side a plain socket client. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: Server
    /**
     * Filled from OkHttp's listener thread and drained on the test thread by frame and the final
     * reject check. Frames that a frame predicate rejects are taken off the queue and lost.
     */
    private val got = LinkedBlockingQueue<Frame>()
    private var bob: WebSocket? = null
    /**
     * Written on OkHttp's listener thread and read inside waitFor on the test thread, so it is
     * volatile to make the write visible.
     */
    @Volatile private var bobOpen = false
    private val rule = createComposeRule()

    /**
     * The compose rule reaches JUnit only through the chain built by withComponentActivity, which
     * the setContent calls below depend on.
     */
    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        server = Server()
        // Server.start returns the port it bound, and storing the URL in Prefs is how the app
        // finds the server; bobOnline then builds its URLs from Api.base.
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        // Registers the notification channels as at app start, so the incoming call's notification
        // can be posted.
        Notifier.channels(ctx)
    }

    @After fun down() {
        // Only a call still held in state is cleaned up, and its state is nulled so the next test
        // does not begin mid-call.
        if (Calls.state.value != null) { Calls.cleanup(); Calls.state.value = null }
        GroupCalls.leave()
        bob?.close(1000, null)
        Repo.socket.stop()
        // Repo and Api are objects shared by every test in the run, so the signed-in user and
        // token are cleared here; the server stops last, after both sockets are closed.
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    @Test fun voiceCallRingsConnectsAndEndsOnBothSides() {
        val bobId = bobOnline()
        signIn("ann")
        rule.setContent { CallScreen() }
        Calls.start(bobId, false)
        // The offer must reach bob through the server, and its from must be the caller's own id.
        val offer = frame("the offer") { it.t == "call" && it.action == "offer" }
        assertEquals(Repo.myId, offer.from)
        assertEquals(Phase.Outgoing, Calls.state.value?.phase)

        // Bob's phone answers the offer with a connection of its own.
        val pc = remotePeer()
        // Bob's side applies the offer's SDP as remote, creates and sets an answer, and sends its
        // SDP back to the caller under the same callId.
        runBlocking {
            Rtc.setRemote(pc, Rtc.sdpFrom(offer.data)!!)
            val answer = Rtc.answer(pc).also { Rtc.setLocal(pc, it) }
            sendAsBob(Frame("call", action = "answer", callId = offer.callId, to = Repo.myId, data = Rtc.sdpJson(answer)))
        }
        // The answer moves the call from Outgoing to Active, and startedAt is then expected to be
        // set.
        waitFor("connected") { Calls.state.value?.phase == Phase.Active }
        assertTrue(Calls.state.value!!.startedAt > 0)
        // The screen's clock runs from the start of the call.
        rule.onNodeWithText("0:0", substring = true).assertExists()
        // Mute takes the microphone's track off and back on.
        Calls.toggleMute()
        // Both the state flag and the audio track's enabled flag are checked, so a toggle that
        // changes only one of them fails.
        assertTrue(Calls.state.value!!.muted && !Calls.media!!.audio.enabled())
        Calls.toggleMute()
        assertTrue(!Calls.state.value!!.muted && Calls.media!!.audio.enabled())

        Calls.end()
        // Ending sends bob an end frame for the same callId, while the local state stays at Ended
        // with the peer connection already null.
        frame("bob's end") { it.t == "call" && it.action == "end" && it.callId == offer.callId }
        assertEquals(Phase.Ended, Calls.state.value?.phase)
        assertNull(Calls.pc)
        // After the ended screen's moment the call goes and the log is reloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The entry must carry this callId and the status ended that the server recorded for it.
        waitFor("the call log") { Repo.callLog.value.any { it.id == offer.callId && it.status == "ended" } }
        assertNull(Calls.state.value)
    }

    @Test fun incomingOfferShowsTheScreenAndDeclineSendsReject() {
        val bobId = bobOnline()
        signIn("dan")
        rule.setContent { CallScreen() }
        // Bob's side makes a real SDP offer from its own connection, so the app receives a usable
        // description.
        val offer = runBlocking { remotePeer().let { pc -> Rtc.offer(pc).also { Rtc.setLocal(pc, it) } } }
        sendAsBob(Frame("call", action = "offer", callId = "call1", to = Repo.myId, video = false, data = Rtc.sdpJson(offer)))
        waitFor("the incoming call") { Calls.state.value?.phase == Phase.Incoming }
        // peer holds the caller's user id.
        assertEquals(bobId, Calls.state.value?.peer)
        // In the background the call rings through its notification.
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The ringing notification is looked up by id 7001, here and again after the decline.
        assertNotNull(nm.getNotification(7001))
        rule.onNodeWithText("Accept").assertExists()

        // Declining sends reject with the offer's callId, sets the end reason and removes the
        // notification.
        rule.onNodeWithContentDescription("Decline").performClick()
        frame("the reject") { it.t == "call" && it.action == "reject" && it.callId == "call1" }
        assertEquals("Declined", Calls.state.value?.endReason)
        assertNull(nm.getNotification(7001))
    }

    /** Decline on the ringing notification ends the call itself: the caller hears of it and the call clears. */
    @Test fun declineFromTheNotificationEndsTheRingingCall() {
        val bobId = bobOnline()
        signIn("fay")
        // This offer carries no SDP data, yet it is enough to put the call into Incoming.
        sendAsBob(Frame("call", action = "offer", callId = "call2", to = Repo.myId, video = false))
        waitFor("the incoming call") { Calls.state.value?.phase == Phase.Incoming }
        ctx.sendBroadcast(Intent(ctx, Notifier.ActionReceiver::class.java)
            .setAction("com.mellarex.app.DECLINE").putExtra("callId", "call2").putExtra("from", bobId))
        frame("the reject") { it.t == "call" && it.action == "reject" && it.callId == "call2" }
        assertEquals("Declined", Calls.state.value?.endReason)
        // Two seconds of looper time is longer than the ended screen's delay, after which state
        // becomes null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the call to clear") { Calls.state.value == null }
    }

    /** Calls nobody answers end by themselves: an outgoing one after a minute as "No answer" (the server logs it
     *  missed), an incoming one as "Missed call" with a reject to the caller. */
    @Test fun unansweredCallsEndByThemselves() {
        bobOnline().let { bobId -> signIn("gus"); Calls.start(bobId, false) }
        val offer = frame("the offer") { it.t == "call" && it.action == "offer" }
        // 61 seconds of looper time passes the one-minute ring timeout without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        frame("the end") { it.t == "call" && it.action == "end" && it.callId == offer.callId }
        assertEquals("No answer", Calls.state.value?.endReason)
        // server.calls is read under server.lock because the server's own threads change it.
        waitFor("the missed call on the server") { synchronized(server.lock) { server.calls[offer.callId]?.status } == "missed" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the call to clear") { Calls.state.value == null }

        // The same run then covers the incoming side, where a minute of ringing with no action
        // sends bob a reject.
        sendAsBob(Frame("call", action = "offer", callId = "call3", to = Repo.myId, video = false))
        waitFor("the incoming call") { Calls.state.value?.phase == Phase.Incoming }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        frame("the reject") { it.t == "call" && it.action == "reject" && it.callId == "call3" }
        assertEquals("Missed call", Calls.state.value?.endReason)
    }

    /** A call that ended or was declined leaves the next one alone: its 1.6 s clear and its minute's missed-call
     *  timer touch only their own call. */
    @Test fun aCallThatEndedOrWasDeclinedLeavesTheNextCallAlone() {
        val bobId = bobOnline()
        signIn("hal")
        Calls.start(bobId, false)
        val offer = frame("the offer") { it.t == "call" && it.action == "offer" }
        Calls.end()
        // idle runs only tasks already due without advancing time, so the old call's delayed clear
        // is still pending.
        shadowOf(Looper.getMainLooper()).idle()
        frame("bob's end") { it.t == "call" && it.action == "end" && it.callId == offer.callId }
        // The ended screen dismissed, a new call goes out at once and outlives the old call's clear.
        Calls.end()
        Calls.start(bobId, false)
        // Two seconds passes the old call's clear, and the new call staying Outgoing shows that
        // the clear checked its own call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Phase.Outgoing, Calls.state.value?.phase)
        Calls.end()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the call to clear") { Calls.state.value == null }

        sendAsBob(Frame("call", action = "offer", callId = "c1", to = Repo.myId, video = false))
        waitFor("the first call") { Calls.state.value?.phase == Phase.Incoming }
        Calls.decline()
        // c1's minute starts at the decline and c2 arrives 30 s later, so c1's timer falls due 30
        // s into c2's ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        sendAsBob(Frame("call", action = "offer", callId = "c2", to = Repo.myId, video = false))
        waitFor("the second call") { Calls.state.value?.id == "c2" }
        // Past the first call's minute the second, half a minute old, still rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(Phase.Incoming, Calls.state.value?.phase)
        // The 300 ms of real sleep gives a stray reject time to cross the sockets before the queue
        // is drained; a reject for c2 would mean c1's timer ended c2.
        Thread.sleep(300)
        assertTrue(generateSequence { got.poll() }.none { it.action == "reject" && it.callId == "c2" })
    }

    /** Hanging up before the microphone is open releases it once it opens. */
    @Test fun hangingUpWhileTheMediaOpensReleasesIt() {
        val bobId = bobOnline()
        signIn("ida")
        Calls.start(bobId, false)
        // end comes before the looper has run, while the media is still opening; after idle the
        // call is Ended and Calls.media is null.
        Calls.end()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Phase.Ended, Calls.state.value?.phase)
        assertNull(Calls.media)
    }

    @Test fun groupJoinSendsJoinAndListsWhoJoins() {
        val bobId = bobOnline()
        signIn("eve")
        // The group is created over HTTP with bob as its only other member.
        val gid = runBlocking { Api.createGroup("Eve and Bob", listOf(bobId)) }.group.id
        GroupCalls.join(gid, false)
        // The server rings the other members when the first one joins.
        val ring = frame("the ring") { it.t == "gcall" && it.action == "ring" }
        assertEquals(Repo.myId, ring.from)
        assertEquals(gid, ring.group)

        sendAsBob(Frame("gcall", action = "join", group = gid))
        // The room lists the other members and not the app's own user.
        waitFor("bob in the room") { GroupCalls.state.value?.room == listOf(bobId) }
        GroupCalls.leave()
        // After the app leaves, bob receives a state frame whose ids list only himself.
        frame("eve leaves") { it.t == "gcall" && it.action == "state" && it.ids == listOf(bobId) }
    }

    /**
     * Plays bob's phone with a connection from its own factory and no ICE servers; its candidates
     * are ignored, so only the SDP exchange matters.
     */
    private fun remotePeer(): PeerConnection =
        PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PcObserver() {
                override fun onIceCandidate(c: IceCandidate) {}
            })!!

    /**
     * Needs bobOnline to have run first, and encodes with the same json and Frame serializer the
     * app uses.
     */
    private fun sendAsBob(f: Frame) { bob!!.send(json.encodeToString(Frame.serializer(), f)) }

    /** Runs the main looper until bob's socket has a frame that [ok] accepts. */
    private fun frame(what: String, ok: (Frame) -> Boolean): Frame {
        var hit: Frame? = null
        // Each poll waits up to 5 ms. hit is set inside the predicate because waitFor returns
        // nothing.
        waitFor(what) { generateSequence { got.poll(5, TimeUnit.MILLISECONDS) }.firstOrNull(ok)?.also { hit = it } != null }
        return hit!!
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        // Allows 60 s of real time before check throws with what was awaited. Each round idles the
        // main looper so posted work runs, then sleeps 20 ms so socket threads can deliver.
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(name: String) {
        Repo.init(ctx)
        // Registering through Repo signs the app in, and waiting for the socket ensures frames
        // sent to this user are delivered.
        runBlocking { Repo.register(name, name, "secret1") }
        waitFor("the live link") { Repo.socket.isOnline }
    }

    /** A second account with its own socket, frames it gets going to [got]. */
    private fun bobOnline(): String {
        val body = """{"username":"bob","name":"Bob","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        // Registration goes straight to the HTTP API rather than through Repo, so the app's
        // signed-in user is untouched; the Session it returns gives bob's token and id.
        val r = Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute()
        val s = json.decodeFromString(Session.serializer(), r.body!!.string())
        // Uses the ws form of the base URL, with the token carried in the Sec-WebSocket-Protocol
        // header next to the protocol name.
        bob = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${s.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { bobOpen = true }
                override fun onMessage(webSocket: WebSocket, text: String) { got += json.decodeFromString(Frame.serializer(), text) }
            })
        // Only onOpen is awaited, not the server's registration of bob.
        waitFor("bob's socket") { bobOpen }
        return s.user.id
    }
}
