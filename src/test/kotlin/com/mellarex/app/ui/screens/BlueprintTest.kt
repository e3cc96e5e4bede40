/*
 * Points Prefs.blueprintUrl at an in-process server's blueprint.json, composes BlueprintScreen,
 * and checks that the map and Data tabs show that server's contents. waitFor pumps the main looper
 * and the Compose clock between polls for up to 60 seconds. A new Server is made for each test
 * instance and stopped in down().
 */
package com.mellarex.app.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The blueprint screen reading the replacement server's blueprint from the address in the setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlueprintTest {
    private val rule = createComposeRule()
    private val server = Server()

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @After fun down() { server.stop() }

    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /** The map shows the server's layers with their notes; the data tab its records, each with its fields. */
    @Test fun layersAndModelsWithFields() {
        val app = RuntimeEnvironment.getApplication()
        // The address is set before Repo.init and setContent, so the screen reads from this
        // server's port.
        Prefs(app).blueprintUrl = "http://127.0.0.1:${server.start()}/blueprint.json"
        Repo.init(app)
        rule.setContent { BlueprintScreen() }
        // "LIVE LINK" appearing marks the blueprint as loaded.
        waitFor { rule.onAllNodesWithText("LIVE LINK").fetchSemanticsNodes().isNotEmpty() }
        // No one has signed in to this new server, so no accounts are online.
        rule.onNodeWithText("/api/ws: 0 accounts online").assertExists()

        rule.onNodeWithText("Data").performClick()
        // No account has been registered on this server, so the user count is 0.
        waitFor { rule.onAllNodesWithText("USERS: 0").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is used because the field name can appear on more than one record.
        rule.onAllNodesWithText("username")[0].assertExists()
        rule.onAllNodesWithText("required")[0].assertExists() // a user's id has no default
    }
}
