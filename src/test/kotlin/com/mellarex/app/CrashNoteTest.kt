/*
 * Fakes a crash from an earlier run and checks what the next start does with it. The init block
 * calls App's installed default handler and then signs in, all before the compose rule launches
 * MainActivity. The test then pumps the main looper until the in-process server has received a
 * crash report. Last, it checks the report's text, that the note file is gone, and that a notice
 * is on screen.
 */
package com.mellarex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The note App leaves on a crash reaches the server at the next start, and goes from disk. */
@RunWith(RobolectricTestRunner::class)
class CrashNoteTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val server = Server().also { Prefs(app).serverUrl = "http://127.0.0.1:${it.start()}" }
    private val note = File(app.filesDir, "last_crash.txt")

    /**
     * Runs after the fields above, so the server URL is already stored, and before the rule field
     * below is created.
     */
    init {
        // The last run crashed: App's handler writes the note.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // This run starts signed in.
        runBlocking { Repo.register("ann", "Ann", "secret1") }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Repo and Api keep their state across tests in the process, so the socket, user and token are
     * reset here.
     */
    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    @Test fun crashNoteIsSentAtTheNextStartAndDeleted() {
        // Polls for up to 60 s. Idling the main looper runs the app's posted work, and the 20 ms
        // sleep leaves time for the network threads.
        val end = System.currentTimeMillis() + 60_000
        while (server.crashes.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // single() also fails if more than one report arrived.
        assertTrue(server.crashes.single().contains("java.lang.IllegalStateException: boom"))
        assertFalse(note.exists())
        rule.onNodeWithText("Veep closed unexpectedly").assertExists()
    }
}
