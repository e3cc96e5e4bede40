package com.mellarex.app.ui.screens

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The delivery checklist as Root opens it after sign-up, against the replacement server (no push provider). */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Signed up with the permissions granted: the checklist opens by itself, push waits on the server's answer, the
     *  restricted battery is the red item until it's lifted (the chat list's banner says so), and the test
     *  notification brings the server's answer. */
    @Test fun checklistOpensAfterSignUpAndFollowsThePhone() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        runBlocking { Repo.register("dee", "Dee", "secret1") }
        waitFor { Nav.stack.lastOrNull() == Route.Delivery }
        val noPush = "This server has no push provider; messages come over the live link."
        waitFor { shown("Fix the red items") == 1 && shown(noPush) == 1 }
        rule.onNodeWithText("Push service: checking…").assertExists()
        rule.onNodeWithText("Battery: unrestricted").assertExists()
        // Back on the chat list a banner warns of the red item and leads to the checklist again.
        Nav.pop()
        waitFor { shown("Notifications may not arrive") == 1 }
        rule.onNodeWithText("Notifications may not arrive").performClick()
        waitFor { Nav.stack.lastOrNull() == Route.Delivery }

        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        waitFor { shown("You’re all set ✅") == 1 }

        rule.onNodeWithText("Send a test notification").performScrollTo().performClick()
        waitFor { shown(noPush) == 2 } // the check's detail and the toast
    }
}
