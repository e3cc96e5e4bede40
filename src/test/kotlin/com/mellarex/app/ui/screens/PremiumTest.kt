/*
 * Checks that, on a server built with premiumRequired, a refused translation sends the app to the
 * Premium route, and that the Premium screen then shows the unpaid state with no plans to buy. The
 * server is made with the test instance and started inside the test itself; down() resets the
 * socket, Repo.me, Api.token and Nav.stack by hand. waitFor idles the main looper and moves the
 * compose clock 100 ms per round, failing after 60 s.
 */
package com.mellarex.app.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Premium
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Premium on a server that requires it, with Google Play Billing unavailable (no Play Store here). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PremiumTest {
    private val rule = createComposeRule()
    /**
     * premiumRequired = true is what makes the server refuse the translation below.
     */
    private val server = Server(premiumRequired = true)

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        Nav.stack.clear()
        server.stop()
    }

    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The screen's clock is moved by hand as well, so delays inside the composition run
            // out while the test waits.
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    @Test fun translateRefusedOpensPremiumWhichShowsTheUnpaidState() {
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(RuntimeEnvironment.getApplication())
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        // The message comes from another user to the signed-in one; the refusal of its translation
        // should push Route.Premium.
        Repo.translate(listOf(Message(id = "m1", from = "u9", to = Repo.myId, kind = "text", text = "Bonjour")))
        waitFor { Nav.stack.lastOrNull() == Route.Premium }

        rule.setContent { PremiumScreen() }
        waitFor { rule.onAllNodesWithText("Not active").fetchSemanticsNodes().isNotEmpty() }
        // Play is on at the server, but billing can't connect: no plans, so no way to subscribe.
        assertTrue(Premium.status.value.play.on)
        // The plans are checked only after busy clears, so an empty list means no plans rather
        // than a load still under way.
        waitFor { !Premium.busy.value }
        assertTrue(Premium.plans.value.isEmpty())
        rule.onNodeWithText("Subscriptions open in the Google Play version of Mellarex.").assertExists()
        rule.onNodeWithText("Premium isn’t available to buy yet.").assertDoesNotExist()
    }
}
