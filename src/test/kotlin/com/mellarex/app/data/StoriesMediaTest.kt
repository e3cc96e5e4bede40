/*
 * Covers sending picked media; posting, viewing, replying to and deleting stories; and the music
 * search. All of it runs against an in-process Server given a temporary music folder. up starts
 * that server, points Prefs at it, initialises Repo, starts collecting Repo.toasts and registers
 * Ann, then waits for her live link, so every test begins signed in. Other accounts come from
 * signUp and act through raw HTTP with their bearer token. Native graphics mode lets Bitmap encode
 * real JPEG bytes.
 */
package com.mellarex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.ui.MusicLibrary
import com.mellarex.server.Server
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Picked media, stories and story music against the replacement server, started in-process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesMediaTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Made once per test instance and handed to the server; musicSearchUsesTheSetting writes its
     * WAV files here, and down deletes it.
     */
    private val music = kotlin.io.path.createTempDirectory("music").toFile()
    private lateinit var server: Server
    /**
     * Filled by the collector launched in up. waitFor prints it on timeout, so a failed wait shows
     * what Repo complained about.
     */
    private val toasts = mutableListOf<String>()

    @Before fun up() {
        server = Server(musicDir = music)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        // Collection starts on Repo's scope before register, so toasts from the session start are
        // caught as well. The looper runs it during waitFor.
        Repo.scope.launch { Repo.toasts.collect { toasts += it.msg } }
        runBlocking { Repo.register("ann", "Ann", "secret1") }
        waitFor("the live link") { Repo.socket.isOnline }
    }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
        music.deleteRecursively()
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; toasts: $toasts" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A 64×48 red JPEG, picked the way the photo picker's answer is. */
    private fun pickPhoto(): Picked {
        val f = File(ctx.cacheDir, "shot.jpg")
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Quality 90 JPEG. The tests only rely on its 64 by 48 size and on the result reading as
        // an image.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Media.pick(ctx, Uri.fromFile(f))!!
    }

    private fun http(token: String, method: String, path: String): String {
        // Methods other than GET get an empty JSON object as body, because OkHttp refuses POST
        // without one.
        val body = if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType())
        return Api.http.newCall(Request.Builder().url(Api.base + path).header("Authorization", "Bearer $token").method(method, body).build())
            .execute().use { it.body!!.string() }
    }

    /**
     * Registers over plain HTTP with the name as both username and display name, and returns the
     * id and token.
     */
    private fun signUp(name: String): Pair<String, String> {
        val body = """{"username":"$name","name":"$name","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val s = Api.http.newCall(Request.Builder().url(Api.base + "/api/auth/register").post(body).build()).execute()
            .use { json.decodeFromString(Session.serializer(), it.body!!.string()) }
        return s.user.id to s.token
    }

    @Test fun pickedPhotoIsSentAsImageMessage() {
        // Destructuring takes only the first element, Bob's id.
        val (bob) = signUp("bob")
        val picked = pickPhoto()
        assertEquals("image", picked.kind)
        runBlocking { Repo.sendPicked(bob, picked, "look", null) }
        // The echo wait passes once the only message in Bob's chat is no longer pending, that is
        // once the server's copy has replaced the local one.
        waitFor("the echo") { Repo.msgs.value[bob]?.singleOrNull()?.pending == false }
        val m = Repo.msgs.value[bob]!!.single()
        assertEquals("image" to "look", m.kind to m.text)
        // The stored file keeps the picture's 64 by 48 size and gains a non-empty thumbnail.
        assertEquals(64 to 48, m.file!!.w to m.file.h)
        assertTrue(m.file.thumb.isNotEmpty())
        // The server holds the JPEG the message names.
        val bytes = Api.http.newCall(Request.Builder().url(Api.fileUrl(m.file.id)).build()).execute().use { it.body!!.bytes() }
        assertEquals(64, javax.imageio.ImageIO.read(ByteArrayInputStream(bytes)).width)
    }

    @Test fun oversizedFileIsRefused() {
        val (bob) = signUp("bob")
        // 15 × 1024 × 1024 + 1 = 15 728 641 bytes, one byte past the limit the toast names.
        val f = File(ctx.cacheDir, "big.bin").apply { writeBytes(ByteArray(15 * 1024 * 1024 + 1)) }
        runBlocking { Repo.sendPicked(bob, Media.pick(ctx, Uri.fromFile(f))!!, null, null) }
        waitFor("the toast") { toasts.isNotEmpty() }
        // The refusal gives exactly one toast and keeps the message, marked failed, in Bob's chat.
        assertEquals(listOf("Files can be up to 15 MB."), toasts)
        assertTrue(Repo.msgs.value[bob]!!.single().failed)
    }

    @Test fun storyIsSeenByOthersThenDeleted() {
        val (_, bobToken) = signUp("bob")
        Repo.postStoryFile(pickPhoto(), "sunny day", 0.0, 0.0)
        waitFor("my story") { Repo.stories.value.stories.isNotEmpty() }
        val mine = Repo.stories.value.stories.single()
        assertEquals("sunny day" to "image", mine.caption to mine.kind)

        // Bob fetches the story list with his own token and must see Ann's story with the same id
        // and caption.
        val theirs = json.decodeFromString(StoriesResp.serializer(), http(bobToken, "GET", "/api/stories")).stories.single()
        assertEquals(mine.id to "sunny day", theirs.id to theirs.caption)
        http(bobToken, "POST", "/api/stories/${mine.id}/view")
        // Bob's view is recorded on the server. Ann sees it only after loadStories fetches the
        // list again, which then shows one view.
        runBlocking { loadStories() }
        assertEquals(1, Repo.stories.value.stories.single().views)

        Repo.deleteStory(mine)
        // The delete counts only once Ann's list is empty, and Bob's fetch must come back empty as
        // well.
        waitFor("the delete") { Repo.stories.value.stories.isEmpty() }
        assertTrue(json.decodeFromString(StoriesResp.serializer(), http(bobToken, "GET", "/api/stories")).stories.isEmpty())
    }

    @Test fun storyReplyReachesOwnerTiedToStory() {
        val (bob, bobToken) = signUp("bob")
        // Bob uploads the JPEG as multipart field file and gets back a FileRef. His story then
        // names that file's id.
        val up = Api.http.newCall(Request.Builder().url(Api.base + "/api/files").header("Authorization", "Bearer $bobToken")
            .post(okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "s.jpg", File(pickPhoto().file.path).readBytes().toRequestBody("image/jpeg".toMediaType())).build())
            .build()).execute().use { json.decodeFromString(FileRef.serializer(), it.body!!.string()) }
        Api.http.newCall(Request.Builder().url(Api.base + "/api/stories").header("Authorization", "Bearer $bobToken")
            .post("""{"file":"${up.id}"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        // loadStories brings Bob's story into Ann's list. replyStory sends Bob a message of kind
        // story that carries the story's id.
        runBlocking { loadStories() }
        val s = Repo.stories.value.stories.single()
        Repo.replyStory(s, "nice!")
        waitFor("the echo") { Repo.msgs.value[bob]?.singleOrNull()?.pending == false }
        val m = Repo.msgs.value[bob]!!.single()
        assertEquals(Triple("story", "nice!", s.id), Triple(m.kind, m.text, m.story))
    }

    /** The music search answers from the server's music folder once its address is the setting. */
    @Test fun musicSearchUsesTheSetting() {
        val rate = 8000f
        // 25 × 8000 one-byte mono samples at 8000 Hz make 25 seconds of silence, which the
        // expected seconds value checks. The second file's 8000 bytes make one second.
        val pcm = ByteArray(25 * 8000)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(rate, 8, 1, true, false), pcm.size.toLong()),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, File(music, "Ann Lee - Calm Piano.wav"))
        File(music, "Short - Piano Blip.wav").also { AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(8000)),
            AudioFormat(rate, 8, 1, true, false), 8000), javax.sound.sampled.AudioFileFormat.Type.WAVE, it) }
        // The search goes to whatever musicUrl holds, so it is set to this server. It is reset
        // afterwards because Prefs keeps it for later tests.
        Prefs(ctx).musicUrl = Api.base
        val found = runBlocking { MusicLibrary.search("piano") }
        // Both titles contain Piano, yet only the 25-second track comes back; the file name splits
        // as artist, then title, around the dash.
        assertEquals(listOf("Calm Piano" to "Ann Lee"), found.map { it.title to it.artist })
        assertEquals(25.0, found.single().seconds, 0.01)
        assertTrue(found.single().url.startsWith(Api.base + "/music/"))
        Prefs(ctx).musicUrl = null
    }
}
