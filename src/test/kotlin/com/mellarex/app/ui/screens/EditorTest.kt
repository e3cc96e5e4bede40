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
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.Notifier
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Session
import com.mellarex.app.data.json
import com.mellarex.app.ui.MusicLibrary
import com.mellarex.app.ui.MusicPlayer
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Root
import com.mellarex.app.withComponentActivity
import com.mellarex.server.Server
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.annotation.GraphicsMode

/** The photo editor's export path: an edited photo becomes my story, or goes from the chat's tray to the chat; a story's song. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()
    private lateinit var server: Server
    private val music = File(ctx.cacheDir, "music").apply { mkdirs() }

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    @Before fun up() {
        server = Server(musicDir = music)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor { Repo.socket.isOnline }
    }

    @After fun down() {
        Repo.logout()
        Nav.overlay.value = null; Nav.stack.clear()
        Repo.msgs.value = emptyMap(); Repo.chats.value = emptyMap()
        Prefs(ctx).musicUrl = null; MusicPlayer.release()
        server.stop()
    }

    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(100)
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
        // Left in the free mode, the post has the 64x48 photo's shape, not the screen's.
        assertEquals(64 to 48, mine.file.w to mine.file.h)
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
        Notifier.channels(ctx)   // as App does at start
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
        // The shot is 64x48; what went out is the editor's square, cut from its middle.
        val f = Repo.msgs.value[bob]!!.single().file!!
        assertEquals(48 to 48, f.w to f.h)
    }

    /** A 3:2 photo with a round dot right of centre, made Square and turned: the post is that turned square, the dot round. */
    @Test fun squareCropsAndTheTurnIsPosted() {
        val f = File(ctx.cacheDir, "dot.png")
        Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.WHITE)
            android.graphics.Canvas(this).drawCircle(55f, 30f, 8f, android.graphics.Paint().apply { isAntiAlias = true })
        }.let { b -> f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.setContent { Editor(Uri.fromFile(f), EditTarget(null, story = true)) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Square").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Square").performClick()
        rule.onNodeWithContentDescription("Rotate").performClick()
        rule.onNodeWithText("Share").performClick()
        waitFor { Repo.stories.value.stories.isNotEmpty() }
        val img = Api.http.newCall(Request.Builder().url(Api.fileUrl(Repo.stories.value.stories.single().file.id)).build()).execute()
            .use { ImageIO.read(ByteArrayInputStream(it.body!!.bytes())) }
        val dark = (0 until img.width * img.height).filter { img.getRGB(it % img.width, it / img.width) and 0xff < 128 }
        val box = listOf(img.width, img.height, dark.minOf { it % img.width }, dark.minOf { it / img.width },
            dark.maxOf { it % img.width }, dark.maxOf { it / img.width })
        // Turned a quarter clockwise, the dot at (55, 30) of the 90x60 photo is at (29, 55) of the 60x90 one, so at (29, 40)
        // of its middle square: 60x60, the dot 16 across both ways.
        assertTrue("$box", box.zip(listOf(60, 60, 21, 32, 37, 48)).all { (v, e) -> abs(v - e) <= 1 })
    }

    /** The song chosen in the story's music picker is still the player's once Use has closed the picker. */
    @Test fun chosenSongPlaysAfterUse() {
        val pcm = ByteArray(25 * 8000)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(8000f, 8, 1, true, false), pcm.size.toLong()),
            AudioFileFormat.Type.WAVE, File(music, "Ann Lee - Chill Song.wav"))
        Prefs(ctx).musicUrl = Api.base
        // Searched once here, so the picker answers from the cache: under the test's dispatcher the picker's own search
        // resumes on the IO thread, and its answer was not always shown.
        val song = runBlocking { MusicLibrary.search("chill") }.single().url
        rule.setContent { Editor(shot(), EditTarget(null, story = true)) }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Add music").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Add music").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Use").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Use").performClick()
        var rounds = 0
        waitFor { ++rounds > 20 }    // two seconds on the clock, past the closed picker's stop and the fades
        assertEquals(song, MusicPlayer.state.value.url)
    }
}
