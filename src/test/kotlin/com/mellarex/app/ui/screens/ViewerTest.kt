/*
 * Runs the whole MainActivity and checks the media viewer and the story viewer that Root shows as
 * overlays. ann is signed in through Repo inside the app; bob is another account driven by raw
 * HTTP calls through Api.http, so Api.token stays ann's. waitFor idles the main looper and moves
 * the compose clock by `step` ms per round; the story test turns the clock's autoAdvance off, so
 * time moves only through those steps. down() signs out and resets the static Nav stack and tab.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Media
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.Story
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.server.Server
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The media viewer and the story viewer as Root's overlays show them, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server is started and Prefs is pointed at it as the instance is built, before the
     * activity rule launches MainActivity.
     */
    private val server = Server().also { Prefs(ctx).serverUrl = "http://127.0.0.1:${it.start()}" }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun down() {
        Repo.logout()
        // Nav.tab is reset too, as the next test's activity starts on whatever tab is left here.
        Nav.stack.clear(); Nav.tab.value = 0
        server.stop()
    }

    /** Polls [ok], moving the main clock [step] ms each round. */
    private fun waitFor(what: String, step: Long = 100, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + rule.onAllNodes(isRoot()).printToString(100) }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(step)
            Thread.sleep(20)
        }
    }

    /**
     * Substring matching lets a caption count as shown inside a longer text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Ann signs in on the phone; its first-run step (permission prompts, then the checklist) counts as done. */
    private fun signIn() {
        // Marking first-run setup as shown before registering keeps its prompts off the screen.
        Repo.prefs.update { it.copy(setupShown = true) }
        runBlocking { Repo.register("ann", "Ann", "secret12") }
        // The tab bar's "Chats" icon shows that the main screen is up.
        waitFor("the tabs") { rule.onAllNodesWithContentDescription("Chats").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A 64×48 solid red JPEG at quality 90 in the cache dir; both tests upload it.
     */
    private fun photo(): File = File(ctx.cacheDir, "shot.jpg").also { f ->
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Bob on another phone, over plain HTTP: signs up, returns his session. */
    private fun bob(): Session {
        val body = """{"username":"bob","name":"Bob","password":"secret12"}""".toRequestBody("application/json".toMediaType())
        // The session is decoded from the register reply and never set into Api, so the app stays
        // signed in as ann.
        return json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string())
    }

    /**
     * Sends an authenticated POST and returns the reply body as a string; `use` closes the
     * response.
     */
    private fun post(token: String, path: String, body: okhttp3.RequestBody): String =
        Api.http.newCall(Request.Builder().url(Api.base + path).header("Authorization", "Bearer $token").post(body).build())
            .execute().use { it.body!!.string() }

    @Test fun photoFromTheChatOpensInTheMediaViewer() {
        signIn()
        val bob = bob()
        runBlocking { Repo.sendPicked(bob.user.id, Media.pick(ctx, Uri.fromFile(photo()))!!, "look", null) }
        // The single message is no longer pending once the server's echo arrives.
        waitFor("the echo") { Repo.msgs.value[bob.user.id]?.singleOrNull()?.pending == false }
        Nav.openChat(bob.user.id)
        waitFor("the photo") { shown("look") }
        rule.onNodeWithText("look").performClick()
        waitFor("the viewer") { shown("1 of 1") }
        // The sender and the caption over the photo; the caption also stays in the bubble beneath.
        check(rule.onAllNodesWithText("You").fetchSemanticsNodes().size == 1 && rule.onAllNodesWithText("look").fetchSemanticsNodes().size == 2)
    }

    @Test fun storiesStepOnTapAreSeenAndCloseAfterTheLast() {
        val bob = bob()
        // The photo is uploaded once; both stories refer to its file id.
        val up = json.decodeFromString(FileRef.serializer(), post(bob.token, "/api/files", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "s.jpg", photo().readBytes().toRequestBody("image/jpeg".toMediaType())).build()))
        // Two stories are posted in order, and only the first one's id is kept for the view check.
        val first = listOf("first", "second").map { caption ->
            json.decodeFromString(Story.serializer(), post(bob.token, "/api/stories",
                """{"file":"${up.id}","caption":"$caption"}""".toRequestBody("application/json".toMediaType())))
        }.first()
        signIn()
        waitFor("bob in the stories row") { shown("Bob") }
        // The photo timer (5 s) would step on by itself: the clock moves only as the test moves it.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Bob").performClick()
        // Moving the clock 16 ms per round, about a frame, keeps far below the 5 s photo timer.
        waitFor("the first story", 16) { shown("first") }
        // A step of 0 polls the server's viewers without moving the clock.
        waitFor("the view on the server", 0) { Repo.myId in server.stories[first.id]!!.viewers }
        // A tap at 80 % of the width, half-way down, is the tap that steps on to the next story.
        val tap = { rule.onRoot().performTouchInput { click(Offset(width * 0.8f, height / 2f)) } }
        tap()
        waitFor("the second story", 16) { shown("second") && !shown("first") }
        tap()
        // After the last story the overlay is cleared.
        waitFor("the viewer to close", 16) { Nav.overlay.value == null && !shown("second") }
    }
}
