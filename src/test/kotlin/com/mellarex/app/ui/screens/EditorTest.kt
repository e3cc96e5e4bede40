package com.mellarex.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photo editor's export path: a picked photo, captioned in the editor and shared, becomes my story. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()
    private lateinit var server: Server

    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(rule)

    @Before fun up() {
        server = Server(port = 0)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor { Repo.socket.isOnline }
    }

    @After fun down() {
        Repo.logout()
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

    @Test fun editedPhotoIsPostedAsStory() {
        val f = File(ctx.cacheDir, "shot.jpg")
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.setContent { Editor(Uri.fromFile(f), EditTarget(null, story = true)) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("beach")
        rule.onNodeWithText("Share").performClick()
        waitFor { Repo.stories.value.stories.isNotEmpty() }
        val mine = Repo.stories.value.stories.single()
        assertEquals("beach" to "image", mine.caption to mine.kind)
    }
}
