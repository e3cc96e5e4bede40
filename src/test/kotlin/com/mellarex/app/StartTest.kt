/*
 * Drives the whole app through its screens: sign-up and a live message, refused sign-up and
 * sign-in, sign-out, and the admin's blueprint. It talks to an in-process Server. Every wait goes
 * through waitFor, which pumps the main looper and the compose clock until a condition holds.
 * Repo, Nav and Prefs outlive each test, so @After resets them for the next first run.
 */
package com.mellarex.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The program from its start: App, then MainActivity showing Root, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")   // a tall screen: the settings list shows whole
class StartTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    // Set before the rule starts the activity, as a user would point the app at a server.
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }

    /**
     * The rule launches MainActivity only after the fields above exist, so the app starts already
     * pointed at this test's server.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Logging out and emptying Nav's stack keep one test's session and screens from leaking into
     * the next.
     */
    @After fun down() {
        Repo.logout()
        Nav.stack.clear(); Nav.tab.value = 0
        Repo.prefs.update { it.copy(setupShown = false) }   // the next start is a first run again
        server.stop()
    }

    /**
     * Gives up after 20 s and prints the semantics tree, up to depth 100, into the failure. Each
     * round runs posted main-thread work and moves the compose clock 100 ms so animations finish,
     * then sleeps so the server and socket threads can run.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(100) }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /**
     * Unlike assertExists this never throws, so it can serve as a waitFor condition; it counts any
     * number of matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Just signed up: the first run raises the delivery checklist once the permission prompts close (notifications are off here); back leaves it. */
    private fun closeChecklist() {
        // Pressing Back closes the checklist; the second wait makes sure it is gone before the
        // test goes on.
        waitFor("the checklist") { shown("Fix the red items") }
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("the tabs") { !shown("Fix the red items") }
    }

    /**
     * The i-th value goes into the i-th editable field. On the sign-up form the order is name,
     * username, password: fill("Ann", "ann", "secret12").
     */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].performTextInput(v)
    }

    @Test fun signUpShowsTheChatsAndAMessageFromAnotherUserArrives() {
        waitFor("the sign-in screen") { shown("Welcome to Veep") }
        rule.onNodeWithText("New here? Create an account").performClick()
        waitFor("the sign-up form") { shown("Create your account") }
        fill("Ann", "ann", "secret12")
        // performScrollTo brings the button into view first, since it may sit below the fields.
        rule.onNodeWithText("Create account").performScrollTo().performClick()
        closeChecklist()
        waitFor("the chat list") { shown("No chats yet") }
        // Bob only sends once Ann's socket is online, so his frame comes to her live.
        waitFor("the live link") { Repo.socket.isOnline }

        // Bob writes from another phone: his row and his words show in the list.
        val body = """{"username":"bob","name":"Bob","password":"secret12"}""".toRequestBody("application/json".toMediaType())
        // Bob registers with a raw request. Api.register sets Api.token, as the next test shows by
        // clearing it, and Ann's session still needs that token.
        val bob = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
        var open = false
        // The socket authenticates in the Sec-WebSocket-Protocol header. The URL is the base with
        // its first "http" turned into "ws", so "https" becomes "wss".
        val socket = Api.http.newWebSocket(
            Request.Builder().url(Api.base.replaceFirst("http", "ws") + "/api/ws").header("Sec-WebSocket-Protocol", "mellarex, auth.${bob.token}").build(),
            object : WebSocketListener() { override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { open = true } })
        waitFor("bob's link") { open }
        // Addressed to Ann by her id. The list should then show Bob's row with his text.
        socket.send(json.encodeToString(Frame.serializer(), Frame("msg", to = Repo.myId, kind = "text", text = "hi ann")))
        waitFor("bob's row") { shown("Bob") && shown("hi ann") }
        socket.close(1000, null)
    }

    @Test fun signUpWithoutANameAndAWrongPasswordAreRefused() {
        // An "ann" account now exists for the sign-in step, and clearing the token leaves the app
        // signed out.
        runBlocking { Api.register("ann", "Ann", "secret12") }
        Api.token = null
        waitFor("the sign-in screen") { shown("Welcome to Veep") }
        rule.onNodeWithText("New here? Create an account").performClick()
        waitFor("the sign-up form") { shown("Create your account") }
        // Index 0, the name, stays empty; "cat" is the username and index 2 the password.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("cat")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("secret12")
        rule.onNodeWithText("Create account").performScrollTo().assertIsNotEnabled()
        // The keyboard's Done is held back like the button: no account is made.
        rule.onAllNodes(hasSetTextAction())[2].performImeAction()
        // The wait ends on a sign-in or after 3 s, whichever comes first, so "nothing happened"
        // takes a bounded time.
        val until = System.currentTimeMillis() + 3_000
        waitFor("the form to settle") { Repo.me.value != null || System.currentTimeMillis() > until }
        // The server's user table is read under its own lock.
        check(Repo.me.value == null && synchronized(server.lock) { server.users.values.none { it.username == "cat" } }) { "an account was made" }
        rule.onNodeWithText("Already have an account? Sign in").performScrollTo().performClick()
        waitFor("the sign-in form") { shown("Welcome to Veep") }
        // Both sign-in fields are cleared first, so fill's text is not appended to what they
        // already hold.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        fill("ann", "wrong-one")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        waitFor("the error") { shown("Wrong username or password.") }
        // A refused sign-in leaves no one signed in.
        check(Repo.me.value == null)
    }

    @Test fun signOutReturnsToSignIn() {
        runBlocking { Repo.register("ann", "Ann", "secret12") }
        // The first run's permission prompt stays unanswered here, so no checklist comes up.
        waitFor("the tabs") { shown("No chats yet") }
        rule.onNodeWithContentDescription("More").performClick()
        waitFor("the settings tab") { shown("FEATURES") }
        waitFor("the sign-out row") { shown("Sign out") }
        rule.onNodeWithText("Sign out").performClick()
        waitFor("the question") { shown("Sign out?") }
        // Once the question is up, there are two "Sign out" nodes: the settings row and, last, the
        // dialog's confirm button.
        rule.onAllNodesWithText("Sign out").onLast().performClick()
        waitFor("the sign-in screen") { shown("Welcome to Veep") }
        // A fresh Prefs reads the stored token, so this checks that sign-out also cleared it from
        // disk.
        check(Repo.me.value == null && Prefs(ctx).token == null)
    }

    /** The server's first account is its admin: the More tab's management card opens the blueprint. */
    @Test fun adminOpensTheBlueprintFromMore() {
        // Ann is the first and only account on this server.
        runBlocking { Repo.register("ann", "Ann", "secret12") }
        // The blueprint address points at this test's server.
        Prefs(ctx).blueprintUrl = Api.base + "/blueprint.json"
        waitFor("the tabs") { shown("No chats yet") }
        rule.onNodeWithContentDescription("More").performClick()
        waitFor("the blueprint row") { shown("Blueprint") }
        rule.onNodeWithText("Blueprint").performClick()
        // "LIVE LINK" is text from the loaded blueprint, so seeing it shows the fetch worked.
        waitFor("the blueprint") { shown("LIVE LINK") }
    }
}
