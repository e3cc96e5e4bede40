/*
 * Drives the people and group screens under Robolectric against a Server started in-process for
 * each test, signing accounts up through Repo and then asserting on the composed UI, on Repo's
 * state or on the server's own maps. up() points Prefs at the new server before Repo.init and
 * clears Nav.stack; down() signs out before stopping the server. Extra accounts come from other(),
 * which registers and signs out again, so the last signIn decides Repo.myId. Most waits go through
 * rule.waitUntil with a 10 s limit; the block test runs the main looper by hand instead, because
 * no content is set yet.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.ApiError
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Toast
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** People and groups: the screens of People.kt against the replacement server, started in-process. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the lists compose their lower rows without scrolling.
@Config(application = android.app.Application::class, qualifiers = "w360dp-h2000dp")
class PeopleTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()
    /**
     * A new Server is built in up() for each test, so no users or groups carry over between tests.
     */
    private lateinit var server: Server

    /**
     * The compose rule is not annotated itself and reaches JUnit only through this chain.
     */
    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        server = Server(port = 0)
        // The port that start() returns is the one written into the URL, so the app talks to this
        // test's server.
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        // Nav.stack is static state, so a route pushed by an earlier test would otherwise steer
        // this test's screens.
        Nav.stack.clear()
    }

    @After fun down() {
        // Signing out comes before stopping the server.
        Repo.logout()
        server.stop()
    }

    /**
     * The display name is the username with its first letter upper-cased, e.g. "dora" → "Dora",
     * which is the text the tests then look for on screen.
     */
    private fun signIn(name: String): String = runBlocking { Repo.register(name, name.replaceFirstChar { it.uppercase() }, "secret1"); Repo.myId }

    /** Another account, signed up and left signed out again. */
    private fun other(name: String): String {
        val id = signIn(name)
        // Signing out again leaves the account on the server while the test signs in as someone
        // else.
        Repo.logout()
        return id
    }

    private fun waitFor(ok: () -> Boolean) = rule.waitUntil(10_000) { ok() }

    @Test fun searchFindsUserAndTheNewGroupChatOpens() {
        val dora = other("dora")
        signIn("eve")
        rule.setContent { NewGroupScreen() }
        // The group name field comes first, then the search.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("dor")
        // The search result arrives from the server, so the test waits until a "Dora" row is
        // composed before tapping it.
        waitFor { rule.onAllNodes(hasText("Dora")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Dora").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Trip")
        rule.onNodeWithText("Create group").performClick()
        // Creating the group pushes a Chat route; its id is the new group's id.
        waitFor { Nav.stack.lastOrNull() is Route.Chat }
        val gid = (Nav.stack.last() as Route.Chat).id
        // The members are exactly the picked user and the creator, with no duplicates.
        assertEquals(setOf(dora, Repo.myId), Repo.groups.value[gid]!!.members.toSet())
        assertEquals("Trip", Repo.chats.value[gid]?.group?.name)
    }

    @Test fun groupInfoShowsItsMembers() {
        val gus = other("gus")
        signIn("hal")
        val gid = runBlocking { Repo.createGroup("Club", listOf(gus)) }
        // With gus removed from the cached users, the later wait for "Gus" cannot be met from this
        // cache.
        Repo.users.value = Repo.users.value - gus
        // The group chat's header opens its info.
        rule.setContent { if (Nav.stack.lastOrNull() == Route.GroupInfo(gid)) GroupInfoScreen(gid) else ChatScreen(gid) }
        rule.onNodeWithText("Club").performClick()
        waitFor { rule.onAllNodes(hasText("Gus")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Hal").assertExists()
        // The creator's row carries the owner badge.
        rule.onNodeWithText("Owner").assertExists()
        // Two members: the creator and the one added at creation.
        rule.onNodeWithText("Group · 2 members").assertExists()
    }

    @Test fun inviteCodeJoinsSecondUser() {
        signIn("ian")
        val gid = runBlocking { Repo.createGroup("Book club", emptyList()) }
        // The invite is made while the first account, the group's creator, is still signed in.
        val code = runBlocking { Api.invite(gid, false).code }
        Repo.logout()
        signIn("joy")
        rule.setContent { JoinScreen(code) }
        waitFor { rule.onAllNodes(hasText("Join group")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Book club").assertExists()
        rule.onNodeWithText("Join group").performClick()
        // Joining navigates straight into the group's chat.
        waitFor { Nav.stack.lastOrNull() == Route.Chat(gid) }
        assertTrue(Repo.myId in Repo.groups.value[gid]!!.members)
    }

    @Test fun blockedUserProfileOffersUnblock() {
        val kim = other("kim")
        signIn("lea")
        Repo.block(kim, true)
        // No content yet, so the main looper (Repo's scope) is run by hand.
        val end = System.currentTimeMillis() + 60_000
        // Up to 60 s, the main looper is idled every 20 ms until the blocked list in Repo.me holds
        // kim.
        while (Repo.me.value?.blocked?.contains(kim) != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        rule.setContent { ProfileScreen(kim) }
        waitFor { rule.onAllNodes(hasText("Unblock")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Kim").assertExists()
    }

    /** An admin demoted while adding people taps one: the server's refusal shows as a toast and the app goes on. */
    @Test fun addingAPersonAfterLosingAdminShowsTheRefusal() {
        val dora = other("dora")
        val bea = other("bea")
        signIn("ann")
        // bea is made admin while ann, the creator, is still signed in.
        val gid = runBlocking { Repo.createGroup("Club", listOf(bea)).also { Api.setAdmin(it, bea, true) } }
        // ann's token is kept so the test can act as the owner after switching accounts.
        val ann = Api.token
        Repo.logout()
        runBlocking { Repo.login("bea", "secret1") }
        val toasts = mutableListOf<Toast>()
        // Toasts are collected from the start, so a refusal emitted before the final wait is not
        // missed.
        val collecting = Repo.scope.launch { Repo.toasts.collect { toasts += it } }
        // The content follows the route: AddMembers once "+ Add" pushes it, otherwise the group's
        // info.
        rule.setContent { (Nav.stack.lastOrNull() as? Route.AddMembers)?.let { AddMembersScreen(it.group) } ?: GroupInfoScreen(gid) }
        waitFor { rule.onAllNodes(hasText("+ Add")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("+ Add").performClick()
        waitFor { Nav.stack.lastOrNull() == Route.AddMembers(gid) }
        // Meanwhile the owner takes bea's admin away.
        val mine = Api.token
        // Api.token is swapped to ann's only for the one demoting call, then put back so the app
        // keeps acting as bea.
        Api.token = ann
        runBlocking { Api.setAdmin(gid, bea, false) }
        Api.token = mine
        rule.onNode(hasSetTextAction()).performTextInput("dor")
        waitFor { rule.onAllNodes(hasText("Dora")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Dora").performClick()
        // The toasts are collected on Repo's scope, so its looper is run too.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); toasts.any { it.msg == "Only group admins can do that." } }
        // The server's own group record, read under its lock, confirms the refused add changed
        // nothing.
        assertTrue(dora !in synchronized(server.lock) { server.groups[gid]!!.members })
        collecting.cancel()
    }

    @Test fun emptyGroupNameIsRefused() {
        val max = other("max")
        signIn("ned")
        // A name of only spaces must be refused by the server with status 400, and no group may
        // reach Repo's cache.
        val e = runCatching { runBlocking { Repo.createGroup("  ", listOf(max)) } }.exceptionOrNull()
        assertEquals(400, (e as ApiError).status)
        assertTrue(Repo.groups.value.isEmpty())
    }
}
