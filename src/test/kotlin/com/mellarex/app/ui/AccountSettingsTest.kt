/*
 * Drives MainActivity through the More tab's account pages against an in-process Server, and
 * checks what each action leaves on the server and on the phone. Each test first registers any
 * other accounts through Api, then signs Ann in through Repo and opens the More tab. waitFor pumps
 * the Robolectric main looper and the Compose clock until a condition holds, and onServer reads
 * the server's maps only while holding its lock. down() signs out, resets Nav and the prefs the
 * tests change, and stops the server, so the shared singletons start clean for the next test.
 */
package com.mellarex.app.ui

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account screens as the More tab opens them, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")   // a tall screen: the settings pages show whole
class AccountSettingsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Repo, Nav and the prefs are objects that every test in the run shares, so the session, the
     * back stack, the selected tab and the two flags set here are put back before the server
     * stops.
     */
    @After fun down() {
        Repo.logout()
        Nav.stack.clear(); Nav.tab.value = 0
        Repo.prefs.update { it.copy(setupShown = false, blockShots = false) }
        server.stop()
    }

    /**
     * Polls ok() for up to 60 seconds. Each round runs queued main-looper work, moves the Compose
     * test clock 100 ms and sleeps 20 ms so the server's threads can answer. On a timeout, the
     * failure message carries every root's semantics tree, printed to a depth of 100, to show what
     * was on screen.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + rule.onAllNodes(isRoot()).printToString(100) }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /**
     * fetchSemanticsNodes returns a list, so a missing text gives false instead of a failed
     * assertion. A node counts whether or not it is scrolled into view.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs f with the server as receiver while holding server.lock, so the test reads users,
     * passwords and privacy without racing the server's request threads.
     */
    private fun <T> onServer(f: Server.() -> T): T = synchronized(server.lock) { server.f() }

    /** Ann signed in on the More tab; [others] are signed up first, their ids returned. */
    private fun signedInOnMore(vararg others: String): List<String> {
        // Each extra name is registered directly through Api, with its first letter upper-cased as
        // the display name ("bob" becomes "Bob"). Only the new users' ids are kept.
        val ids = others.map { n -> runBlocking { Api.register(n, n.replaceFirstChar(Char::uppercase), "secret12") }.user.id }
        // The token is cleared and the cached users are emptied before Ann registers through Repo,
        // so nothing from the registrations above carries into her session.
        Api.token = null
        Repo.users.value = emptyMap()
        Repo.prefs.update { it.copy(setupShown = true) }
        runBlocking { Repo.register("ann", "Ann", "secret12") }
        // "No chats yet" is the empty chat list on the first tab, so it shows only once
        // MainActivity has Ann signed in.
        waitFor("the tabs") { shown("No chats yet") }
        rule.onNodeWithContentDescription("More").performClick()
        waitFor("the settings tab") { shown("Privacy and security") }
        return ids
    }

    /**
     * The row is scrolled into view before the click because the settings list can run past the
     * screen. The wait then looks for a text that only the opened page shows.
     */
    private fun open(row: String, title: String) {
        rule.onNodeWithText(row).performScrollTo().performClick()
        waitFor(title) { shown(title) }
    }

    @Test fun profileAndPrivacyAreSavedOnTheServerAndTheBlockedListUnblocks() {
        val (bob) = signedInOnMore("bob")
        val me = Repo.myId

        rule.onNodeWithText("Edit").performClick()
        waitFor("the profile form") { shown("Edit profile") }
        // The form's editable fields are picked by position: field 0 is cleared and refilled with
        // the new name, and field 2 receives the bio.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Annie")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("Out sailing")
        rule.onNodeWithText("Save").performClick()
        // Saved, the form closes and the More tab shows the new name and bio.
        waitFor("the saved profile") { !shown("Edit profile") && shown("Annie") && shown("Out sailing") }
        onServer { check(users[me]!!.name == "Annie" && users[me]!!.bio == "Out sailing") }

        // The block goes through Repo rather than the UI, so that the Blocked page has exactly one
        // entry to unblock.
        Repo.block(bob, true)
        waitFor("bob blocked") { Repo.me.value?.blocked == listOf(bob) }
        open("Privacy and security", "Read receipts")
        // The first "Nobody" option on the page is clicked; the server check below shows that it
        // sets lastSeen to "nobody".
        rule.onAllNodesWithText("Nobody")[0].performClick()
        rule.onNodeWithText("Read receipts").performClick()
        waitFor("the privacy on the server") { onServer { users[me]!!.privacy.run { lastSeen == "nobody" && noReadReceipts } } }
        // The photo setting is left untouched. An empty value is treated as "everyone", so either
        // form passes.
        onServer { check(users[me]!!.privacy.photo.ifEmpty { "everyone" } == "everyone") }

        open("Blocked", "Bob")
        rule.onNodeWithText("Unblock").performClick()
        waitFor("the empty list") { shown("Nobody is blocked") }
        onServer { check(users[me]!!.blocked.isEmpty()) }
    }

    /**
     * Two privacy changes and two blocks are made while the first reply of each pair is held back
     * by one second. Once the late replies are in, the phone's privacy and blocked list must equal
     * the server's.
     */
    @Test fun quickPrivacyChangesAndBlocksEndWithThePhoneAsTheServer() {
        val (bob, cat) = signedInOnMore("bob", "cat")
        val me = Repo.myId
        // The first privacy change's and the first block's replies come back a second late.
        server.hold = { if ("lastSeen" in it.body || it.path.last() == bob) Thread.sleep(1000) }
        // Reads Ann's record afresh under the lock on every call, so each comparison sees the
        // server's current state.
        val mine = { onServer { users[me]!! } }
        // Waits two seconds of wall time with the looper pumped, which is longer than the
        // one-second hold, before comparing the phone's privacy and blocked list with the
        // server's.
        fun agreeing(): Boolean {
            val t = System.currentTimeMillis() + 2000
            waitFor("the late reply") { System.currentTimeMillis() > t }
            return Repo.me.value!!.run { privacy == mine().privacy && blocked == mine().blocked }
        }
        open("Privacy and security", "Read receipts")
        rule.onAllNodesWithText("Nobody")[0].performClick()
        // The second and third taps wait until the first change is on the server, so the order in
        // which the server receives the requests is fixed.
        waitFor("last seen on the server") { mine().privacy.lastSeen == "nobody" }
        // The second "Nobody" option is the photo setting, as the wait below checks on the server.
        rule.onAllNodesWithText("Nobody")[1].performClick()
        rule.onNodeWithText("Read receipts").performClick()
        waitFor("the privacy on the server") { mine().privacy.run { photo == "nobody" && noReadReceipts } }
        check(agreeing()) { "phone ${Repo.me.value!!.privacy}, server ${mine().privacy}" }

        Repo.block(bob, true)
        waitFor("bob on the server") { bob in mine().blocked }
        Repo.block(cat, true)
        waitFor("both on the server") { mine().blocked.size == 2 }
        // "2" is the blocked count the page shows for Bob and Cat.
        check(agreeing() && shown("2")) { "phone ${Repo.me.value!!.blocked}, server ${mine().blocked}" }
    }

    @Test fun blockScreenshotsSecuresTheWindow() {
        signedInOnMore()
        // Reads the FLAG_SECURE bit from the activity window's flags; any nonzero result means the
        // bit is set.
        val secure = { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        check(!secure())
        open("Privacy and security", "Block screenshots")
        rule.onNodeWithText("Block screenshots").performClick()
        waitFor("the secure window") { secure() }
        // The toggle is also stored in Repo.prefs, which is why down() sets blockShots back to
        // false.
        check(Repo.prefs.value.blockShots)
        rule.onNodeWithText("Block screenshots").performClick()
        waitFor("the window open again") { !secure() }
    }

    @Test fun deleteAccountNeedsThePasswordThenReturnsToSignIn() {
        signedInOnMore()
        val me = Repo.myId
        open("Data and language", "Delete account")
        rule.onNodeWithText("Delete account").performScrollTo().performClick()
        waitFor("the sheet") { shown("Delete my account") }
        // The sheet must have exactly one text field, so the onNode(hasSetTextAction()) lookups
        // below find only the password field.
        rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { check(it == 1) { "$it fields" } }
        rule.onNode(hasSetTextAction()).performTextInput("wrong-one")
        rule.onNodeWithText("Delete my account").performClick()
        waitFor("the refusal") { shown("That password isn't right.") }
        onServer { check(me in users) }
        check(Repo.me.value != null)

        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("secret12")
        rule.onNodeWithText("Delete my account").performClick()
        waitFor("the sign-in screen") { shown("Welcome to Veep") }
        // Both the user's record and the stored password have to be gone from the server.
        onServer { check(me !in users && me !in passwords) }
        check(Repo.me.value == null && Prefs(ctx).token == null)
    }
}
