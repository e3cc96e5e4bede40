/*
 * Exercises Repo's companion chat and its server-side translation against an in-process Server,
 * whose premiumRequired flag decides whether companion requests are refused. Each test calls start
 * first. It boots the server, points Prefs at it, initialises Repo and registers an account, so
 * requests carry a session. down then resets the socket, me, Api's token and Nav's stack, because
 * these singletons outlive a test. Replies arrive asynchronously, so waitFor pumps the Robolectric
 * main looper until a condition holds.
 */
package com.mellarex.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The AI companion and server translation against the replacement server; the companion's Premium gate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: Server

    /**
     * The order matters: server.start yields the port that goes into the stored URL, and that URL
     * is written before Repo.init and the blocking register, so the session is made against this
     * server.
     */
    private fun start(premiumRequired: Boolean) {
        server = Server(premiumRequired = premiumRequired)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        runBlocking { Repo.register("ann", "Ann", "secret1") }
    }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        Nav.stack.clear()
        server.stop()
    }

    /**
     * Checks ok, then idles the main looper so Repo's posted work runs, and sleeps 20 ms between
     * rounds; it gives up with the label after 60 000 ms.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Sending records the user's turn and sets busy before any reply comes. The reply must contain
     * both the sent text and the configured name. Clearing empties msgs but leaves cfg as it was.
     */
    @Test fun replyJoinsTheConversationAndClearEmptiesIt() {
        start(premiumRequired = false)
        Repo.setCompanion(CompanionCfg(role = "coach", name = "Leo"))
        Repo.sendCompanion("I want to run 5k")
        assertEquals(listOf(CompanionTurn("user", "I want to run 5k")), Repo.companion.value.msgs)
        assertTrue(Repo.companion.value.busy)
        waitFor("the reply") { !Repo.companion.value.busy }
        val reply = Repo.companion.value.msgs.last()
        assertEquals("assistant", reply.role)
        assertTrue(reply.content, "I want to run 5k" in reply.content && "Leo" in reply.content)

        Repo.clearCompanion()
        assertTrue(Repo.companion.value.msgs.isEmpty())
        assertEquals("Leo", Repo.companion.value.cfg?.name)
    }

    /**
     * With premiumRequired set to true, the refusal has to end busy and leave Route.Premium on top
     * of Nav.stack.
     */
    @Test fun refusedForPremiumOpensThePremiumScreen() {
        start(premiumRequired = true)
        Repo.setCompanion(CompanionCfg())
        Repo.sendCompanion("hello")
        waitFor("the refusal") { !Repo.companion.value.busy }
        assertEquals(Route.Premium, Nav.stack.lastOrNull())
        // My turn stays; no reply was added.
        assertEquals(1, Repo.companion.value.msgs.size)
    }

    /**
     * Results live in Repo.translated keyed by message id. This server answers with the text
     * prefixed by [English], and untranslate drops the entry.
     */
    @Test fun serverTranslationShowsUntilTheOriginalIsAskedFor() {
        start(premiumRequired = false)
        val m = Message(id = "m1", from = "u9", to = Repo.myId, kind = "text", text = "Bonjour")
        Repo.translate(listOf(m))
        waitFor("the translation") { "m1" in Repo.translated.value }
        assertEquals("[English] Bonjour", Repo.translated.value["m1"])
        Repo.untranslate("m1")
        assertTrue("m1" !in Repo.translated.value)
    }
}
