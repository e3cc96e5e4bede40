package com.mellarex.app.data

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.App
import com.mellarex.app.KeepAlive
import com.mellarex.server.Server
import com.mellarex.server.post
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3, the live link: it comes back by itself after a drop and sends what waited meanwhile; at boot a stored
 *  session gets the keep-alive service, whose watchdog brings a dead link back. */
@RunWith(RobolectricTestRunner::class)
class LiveLinkTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private var server = Server()
    private val port = server.start().also { Prefs(app).serverUrl = "http://127.0.0.1:$it" }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    /** Runs the main looper until [ok] holds; with [clock] the app's time also moves on while the link is down, so
     *  its retries come due (and only then, so no resend of an unanswered frame comes due in between). */
    private fun waitFor(what: String, clock: Boolean = false, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            if (clock && Repo.socket.state.value == Conn.Offline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The server closes every socket of [uid]. */
    private fun closeLink(uid: String) =
        synchronized(server.lock) { server.socks[uid].orEmpty().toList() }.forEach { it.close(CloseCode.GoingAway, "bye", false) }

    @Test fun linkComesBackAfterADropAndSendsWhatWaited() {
        val bob = runBlocking { Api.register("bob", "Bob", "secret1") }.user.id
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor("the live link") { Repo.socket.isOnline }

        // The server closes the socket: the link retries after its backoff.
        closeLink(Repo.myId)
        waitFor("the drop") { !Repo.socket.isOnline }
        waitFor("the link back", clock = true) { Repo.socket.isOnline }

        // The server restarts on the same port, keeping its accounts; meanwhile ann writes twice and bob once.
        val old = server
        old.stop()
        waitFor("the drop") { Repo.socket.state.value == Conn.Offline }
        Repo.sendText(bob, "one")
        Repo.sendText(bob, "two")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("a refused retry") { Repo.socket.state.value == Conn.Offline }
        server = Server(port)
        synchronized(old.lock) { server.users += old.users; server.passwords += old.passwords; server.tokens += old.tokens }
        server.start()
        synchronized(server.lock) { server.post(bob, Frame("msg", to = Repo.myId, kind = "text", text = "missed")) }

        // Back online: what waited goes out in order, and the chat list catches up on what came meanwhile.
        waitFor("the echoes", clock = true) { Repo.msgs.value[bob].orEmpty().count { it.text in setOf("one", "two") && !it.pending } == 2 }
        assertEquals(listOf("missed", "one", "two"), synchronized(server.lock) { server.msgs.values.map { it.text } })
        waitFor("the catch-up") { Repo.chats.value[bob]?.unread == 1 }
    }

    @Test fun bootStartsKeepAliveForAStoredSessionAndItsWatchdogBringsTheLinkBack() {
        // A stored session from an earlier run, with keep-alive off: the boot brings nothing up.
        val s = runBlocking { Api.register("dan", "Dan", "secret1") }
        Repo.prefs.token = s.token
        Repo.prefs.meJson = json.encodeToString(User.serializer(), s.user)
        Repo.prefs.update { it.copy(keepAlive = false) }
        Repo.init(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedService())

        // With keep-alive on, the boot starts the service, which goes foreground, keeps the link and sets the watchdog.
        Repo.prefs.update { it.copy(keepAlive = true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService!!
        assertEquals(KeepAlive.Service::class.java.name, started.component?.className)
        val service = Robolectric.setupService(KeepAlive.Service::class.java)
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(KeepAlive.Watch::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        waitFor("the live link") { Repo.socket.isOnline }

        // The link drops and waits out its backoff; the watchdog's alarm brings it back at once, and sets the next one.
        closeLink(Repo.myId)
        waitFor("the drop") { Repo.socket.state.value == Conn.Offline }
        alarms.fireAlarm(alarm)
        waitFor("the link back") { Repo.socket.isOnline }
        assertEquals(KeepAlive.Watch::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component?.className)
    }
}
