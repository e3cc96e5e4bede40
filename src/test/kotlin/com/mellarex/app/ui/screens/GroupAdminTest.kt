/*
 * Drives the group info screen under Robolectric against a local Server, checking results both on
 * screen and in the server's own group map, read under its lock. Each test signs up the other
 * members first and logs them out again, then signs in the acting user and creates the group
 * through Repo. It then opens the screen with one member's sheet showing through openInfo. waitFor
 * keeps the main looper, the Compose clock and background threads moving until a condition holds.
 * Setup re-inits Repo and clears Nav, and teardown logs out and resets Nav, so no test depends on
 * another's leftovers.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Running a group from its info screen (People.kt): edit, admins, owner, leave and delete, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w360dp-h2000dp")
class GroupAdminTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()
    private lateinit var server: Server

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        // Port 0 lets the system pick a free port, and start returns it; the URL is written into
        // Prefs before Repo.init runs.
        server = Server(port = 0)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        Nav.stack.clear()
    }

    @After fun down() {
        Repo.logout()
        Nav.stack.clear()
        // Nav.tab is shared state like the stack, so it is put back on the first tab for the next
        // test.
        Nav.tab.value = 0
        server.stop()
    }

    /**
     * The display name is the username with its first letter raised, so "pia" becomes "Pia", the
     * text that openInfo and the assertions look for; the result is the new account's id.
     */
    private fun signIn(name: String): String = runBlocking { Repo.register(name, name.replaceFirstChar { it.uppercase() }, "secret1"); Repo.myId }

    /** Another account, signed up and left signed out again. */
    private fun other(name: String): String = signIn(name).also { Repo.logout() }

    /** The group as the server holds it. */
    private fun held(gid: String) = synchronized(server.lock) { server.groups[gid] }

    /**
     * hasText matches a node's whole text, not a part, so shown("Admin") is not set off by "Make
     * admin".
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(ok: () -> Boolean) {
        // Sixty seconds of wall time, since the server and the network calls run on real threads.
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            // On timeout the semantics tree, down to depth 100, goes into the error so the
            // screen's state at failure can be read.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out\n" + rule.onAllNodes(isRoot()).printToString(100))
            // Each round runs posted main-thread work, moves the Compose clock 100 ms for
            // animations, and sleeps 20 ms so background threads can answer.
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /** The group's info screen, as the signed-in user sees it, with [member]'s row tapped. */
    private fun openInfo(gid: String, member: String) {
        // The route goes on the stack first; the delete and leave tests wait for Nav.stack to
        // become empty, which needs this route to be there to pop.
        Nav.stack.add(Route.GroupInfo(gid))
        rule.setContent { GroupInfoScreen(gid) }
        waitFor { shown(member) }
        // Tapping the row opens the member's sheet, and "View profile" showing is the sign that it
        // is open.
        rule.onNodeWithText(member).performClick()
        waitFor { shown("View profile") }
    }

    @Test fun ownerEditsMakesAdminAndDeletes() {
        val pia = other("pia")
        val quin = other("quin")
        signIn("ora")
        val gid = runBlocking { Repo.createGroup("Crew", listOf(pia, quin)) }
        openInfo(gid, "Pia")
        rule.onNodeWithText("Make admin").performClick()
        // Three things together: the server lists Pia as admin, her row shows the Admin label, and
        // the sheet has closed.
        waitFor { pia in held(gid)!!.admins && shown("Admin") && !shown("View profile") }
        assertFalse(quin in held(gid)!!.admins)
        // The pencil beside Back opens the edit sheet.
        rule.onAllNodes(hasClickAction())[1].performClick()
        waitFor { shown("Edit group") }
        // Field 0 is the name and field 1 the about text; the padded " Crew 2 " must reach the
        // server as "Crew 2", as the wait below requires.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(" Crew 2 ")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Weekend plans")
        rule.onNodeWithText("Save").performClick()
        waitFor { held(gid)!!.name == "Crew 2" && shown("Weekend plans") }
        assertEquals("Weekend plans", held(gid)!!.about)
        rule.onNodeWithText("Delete group").performClick()
        // The first click asks, and this one confirms in the dialog.
        rule.onNodeWithText("Delete").performClick()
        waitFor { Nav.stack.isEmpty() }
        assertEquals(null, held(gid))
        assertFalse(gid in Repo.groups.value)
    }

    @Test fun ownerHandsOverThenLeaves() {
        val pia = other("pia")
        val quin = other("quin")
        val ora = signIn("ora")
        val gid = runBlocking { Repo.createGroup("Crew", listOf(pia, quin)) }
        openInfo(gid, "Pia")
        rule.onNodeWithText("Make owner").performClick()
        // After the handover the server's owner is Pia, and the delete action, which is the
        // owner's alone, disappears from Ora's screen.
        waitFor { held(gid)!!.owner == pia && !shown("Delete group") }
        assertTrue(ora in held(gid)!!.admins)
        // Now an admin, not the owner: Quin may be removed, but roles are the owner's to give.
        rule.onNodeWithText("Quin").performClick()
        waitFor { shown("Remove") }
        assertFalse(shown("Make admin") || shown("Make owner"))
        // Message closes the sheet and opens the chat; back on the info screen, Leave.
        rule.onNodeWithText("Message").performClick()
        // Message has navigated to the chat; the stack is reset to the info route alone, so that
        // leaving pops it to empty.
        Nav.stack.clear(); Nav.stack.add(Route.GroupInfo(gid))
        rule.onNodeWithText("Leave group").performClick()
        rule.onNodeWithText("Leave").performClick()
        waitFor { Nav.stack.isEmpty() }
        // Ora is gone from the members and the order of the others is kept.
        assertEquals(listOf(pia, quin), held(gid)!!.members)
        assertFalse(gid in Repo.groups.value)
    }

    @Test fun plainMemberIsOfferedNoAdminActions() {
        val pia = other("pia")
        val quin = other("quin")
        signIn("ora")
        val gid = runBlocking { Repo.createGroup("Crew", listOf(pia, quin)) }
        // Quin signs in with the password given at sign-up, so the screen shows a plain member's
        // view.
        Repo.logout()
        runBlocking { Repo.login("quin", "secret1") }
        openInfo(gid, "Pia")
        assertFalse(shown("Make admin") || shown("Make owner") || shown("Remove"))
        assertFalse(shown("Invite") || shown("+ Add") || shown("Private group") || shown("Delete group"))
        assertTrue(shown("Leave group"))
    }
}
