/*
 * Exercises the admin panel's jobs against an in-process Server, mostly by calling Api and the
 * screen's loadAdminScreen and BanAndResolveAction inside runBlocking instead of through taps.
 * up() starts a new server for each test, registers root and then bob, and makes root's token
 * current. Tests switch Api.token between the two tokens to act as each user. The three state
 * holders receive what the screen functions load, so results are read from them. Only
 * nonAdminGetsTheRefusal composes AdminScreen.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.Api
import com.mellarex.app.data.ApiError
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import kotlinx.coroutines.coroutineScope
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
import org.robolectric.annotation.Config

/** The admin panel's jobs against the replacement server, started in-process; its first account is the admin. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdminTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = withComponentActivity(rule)
    private lateinit var server: Server
    /**
     * loadAdminScreen and BanAndResolveAction write their results into these three states, and the
     * assertions read them from here.
     */
    private val stats = mutableStateOf<AdminStats?>(null)
    private val daily = mutableStateOf<AdminDaily?>(null)
    private val reports = mutableStateOf<ReportsResp?>(null)
    private lateinit var admin: String
    private lateinit var bob: String

    @Before fun up() = runBlocking {
        server = Server()
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        // Root must register first, because the first account is the admin. Only the two tokens
        // are kept.
        admin = Api.register("root", "Root", "secret1").token
        bob = Api.register("bob", "Bob", "secret1").token
        Api.token = admin
    }

    @After fun down() {
        Api.token = null
        server.stop()
    }

    @Test fun userFoundBySearchIsBannedAndTheListShowsIt() = runBlocking {
        // single() fails unless the search for "bo" returns exactly one user, which is Bob.
        val found = Api.adminUsers("bo").single()
        setUserBanned(found, true)
        assertTrue(Api.adminUsers("bo").single().banned)
    }

    @Test fun resolvedReportLeavesTheOpenList() = runBlocking {
        val cat = Api.register("cat", "Cat", "secret1").user
        // Bob files the report with his own token. The admin token is then restored before the
        // admin screen loads.
        Api.token = bob
        Api.report(cat.id, "", "spam")
        Api.token = admin
        loadAdminScreen(stats, daily, reports)
        val open = reports.value!!.reports.single()
        // Suspend on a report bans its target and resolves it, then reloads the open list.
        coroutineScope { BanAndResolveAction(this, open, stats, daily, reports)() }
        assertTrue(reports.value!!.reports.isEmpty())
        assertTrue(Api.adminUsers("cat").single().banned)
    }

    @Test fun pausedSignupsRefuseANewAccountWithTheServersMessage() = runBlocking {
        // Sent with the admin token set in up().
        Api.adminSettings("signupsOff" to true)
        // runCatching keeps the refusal as a value, so its type and message can be checked.
        val e = runCatching { Api.register("cat", "Cat", "secret1") }.exceptionOrNull()
        assertTrue(e is ApiError)
        assertEquals("Sign-ups are closed on this server.", e!!.message)
    }

    /** The screen shows the server's 403 in place of the overview. */
    @OptIn(ExperimentalTestApi::class)
    @Test fun nonAdminGetsTheRefusal() {
        Repo.init(ctx)
        // With Bob's token, the screen's first request comes back refused, and the wait below
        // allows it up to 10 seconds.
        Api.token = bob
        rule.setContent { AdminScreen() }
        rule.waitUntilExactlyOneExists(hasText("Only the server's admins can do that."), 10_000)
    }
}
