package com.mellarex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Root
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photo editor's export path: an edited photo becomes my story, or goes from the chat's tray to the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()
    private lateinit var server: Server

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        server = Server(port = 0)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor { Repo.socket.isOnline }
    }

    @After fun down() {
        Repo.logout()
        Nav.overlay.value = null; Nav.stack.clear()
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        server.stop()
    }

    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A 64x48 red photo. */
    private fun shot(): Uri = Uri.fromFile(File(ctx.cacheDir, "shot.jpg").also { f ->
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    })

    @Test fun editedPhotoIsPostedAsStory() {
        rule.setContent { Editor(shot(), EditTarget(null, story = true)) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("beach")
        rule.onNodeWithText("Share").performClick()
        waitFor { Repo.stories.value.stories.isNotEmpty() }
        val mine = Repo.stories.value.stories.single()
        assertEquals("beach" to "image", mine.caption to mine.kind)
    }

    @Test fun photoEditedFromTheChatTrayIsSent() {
        val body = """{"username":"bob","name":"Bob","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val bob = json.decodeFromString(Session.serializer(),
            Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute().body!!.string()).user.id
        val uri = shot()
        // The system's photo picker answers with the shot.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, listOf(uri))
                }
            }
        }
        Repo.prefs.update { it.copy(setupShown = true) }   // no delivery checklist over the chat
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { Root() } }
        Nav.openChat(bob)
        rule.onNodeWithContentDescription("Attach").performClick()
        rule.onNodeWithText("Photo or video").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Remove")).fetchSemanticsNodes().isNotEmpty() }
        // The tray's picture opens the editor; its lower left is clear of the cross's touch area.
        rule.onNodeWithContentDescription("Remove").onParent().performTouchInput { click(Offset(width * .2f, height * .8f)) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Square").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Square").performClick()
        rule.onNodeWithText("Done").performClick()
        waitFor { Nav.overlay.value == null }
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor { Repo.msgs.value[bob]?.singleOrNull()?.pending == false }
        // The shot is 64x48; what went out is the editor's square.
        val f = Repo.msgs.value[bob]!!.single().file!!
        assertEquals(64 to 64, f.w to f.h)
    }
}
