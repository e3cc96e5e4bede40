package com.mellarex.app.ui.screens

import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shared doc editor against the replacement server: autosave, the version list, restore. */
@RunWith(RobolectricTestRunner::class)
// A tall screen: the versions sheet opens half-way, and on a short one its older rows lie below the fold.
@Config(application = android.app.Application::class, qualifiers = "w360dp-h2400dp")
class SharedDocTest {
    private val rule = createComposeRule()
    private lateinit var server: Server

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        server = Server()
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = "http://127.0.0.1:${server.start()}"
    }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    /** Runs the main looper (Repo's scope and the socket's callbacks) and the screen's clock until [ok] holds. */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out; the doc: ${Repo.msgs.value.values.flatten().lastOrNull()}\n" + rule.onAllNodes(isRoot()).printToString(100) }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    @Test fun editIsSavedAsAVersionAndRestoreBringsTheTextBack() {
        Repo.init(RuntimeEnvironment.getApplication())
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor { Repo.socket.isOnline }
        val g = runBlocking { Api.createGroup("Trip", emptyList()) }.group
        Repo.refreshChats()
        waitFor { g.id in Repo.groups.value }
        Repo.sendText(g.id, "Pack tents")
        waitFor { Repo.msgs.value[g.id]?.singleOrNull()?.pending == false }
        val id = Repo.msgs.value[g.id]!!.single().id
        runBlocking { Api.share(id, "Packing", "all", null, 0, false) }
        waitFor { Repo.msgs.value[g.id]!!.single().shared != null }

        rule.setContent { SharedDocScreen(id, g.id) }
        rule.onNode(hasSetTextAction()).performTextReplacement("Pack tents and stoves")
        // Autosaved: the server's edit frame brings the new text and a second version.
        waitFor { Repo.msgs.value[g.id]!!.single().shared?.versions == 2 }
        assertEquals("Pack tents and stoves", Repo.msgs.value[g.id]!!.single().text)

        rule.onNodeWithText("2").performClick()
        var asked = System.currentTimeMillis()
        waitFor {
            val loaded = rule.onAllNodesWithText("Original").fetchSemanticsNodes().isNotEmpty()
            // The versions chip again, should the sheet not have opened; the sheet closed and opened again, should its
            // list still be loading after a while (on a loaded machine the test's dispatcher once never resumed the fetch).
            if (rule.onAllNodesWithText("Versions").fetchSemanticsNodes().isEmpty()) {
                rule.onNodeWithText("2").performClick(); asked = System.currentTimeMillis()
            } else if (!loaded && System.currentTimeMillis() - asked > 10_000 &&
                rule.onAllNodesWithContentDescription("Close sheet").fetchSemanticsNodes().isNotEmpty()) {
                rule.onNodeWithContentDescription("Close sheet").performClick(); asked = System.currentTimeMillis()
            }
            loaded
        }
        rule.onNodeWithText("1 change").assertExists()
        rule.onNodeWithText("Original").performClick()
        rule.onNodeWithText("Restore").performClick()
        // The dialog's button, beside its Cancel (the sheet's own Restore stays beneath it).
        val confirm = hasText("Restore") and hasAnySibling(hasText("Cancel"))
        waitFor { rule.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(confirm).performClick()
        waitFor { Repo.msgs.value[g.id]!!.single().shared?.versions == 3 }
        assertEquals("Pack tents", Repo.msgs.value[g.id]!!.single().text)
        rule.onNode(hasSetTextAction()).assertTextEquals("Pack tents")
    }
}
