/*
 * Publishes releases by writing release.json and an apk into a temp dir that the Server is given,
 * then drives Updater from check through Ready and start to either Failed or Installing. The same
 * bytes are offered twice: first with a checksum the test expects to fail, then with their real
 * SHA-256, which must reach the install prompt. The two offers carry different version codes, so
 * each wait for Ready matches only its own offer. waitFor idles the main looper every 20 ms for up
 * to 60 s.
 */
package com.mellarex.app.update

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The updater against the replacement server's /api/update. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdaterTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets its own temp dir; down() deletes it.
     */
    private val dir = kotlin.io.path.createTempDirectory("releases").toFile()
    private val server = Server(port = 0, releaseDir = dir)

    // The offer would stay open over a later test's screens.
    @After fun down() { Updater.later(); server.stop(); dir.deleteRecursively() }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * 200 000 bytes of a repeating pattern, so the digest worked out in the test is fixed.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    /** Publishes [apk] as release [code] with the given checksum, then checks and starts the offered update. */
    private fun offerAndStart(code: Int, sha: String) {
        // The size declared for the file is the byte count actually written as app.apk.
        File(dir, "release.json").writeText("""{"versionCode":$code,"versionName":"9.0","notes":"New",""" +
            """"files":{"universal":{"name":"app.apk","sha256":"$sha","size":${apk.size}}}}""")
        Updater.check(true)
        // Waiting on the exact versionCode keeps a Ready left from the first offer from satisfying
        // the second.
        waitFor("the offer") { (Updater.state.value as? UpdateState.Ready)?.r?.versionCode == code }
        Updater.start((Updater.state.value as UpdateState.Ready).r)
    }

    @Test fun checksumMismatchFailsAndMatchPromptsInstall() {
        // The apk is written before the server starts, so the release file already exists when it
        // is first asked for.
        File(dir, "app.apk").writeBytes(apk)
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        // Allowing package installs on the shadow lets the matching download go on to the install
        // prompt.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)

        offerAndStart(999998, "0".repeat(64))
        waitFor("the failure") { Updater.state.value is UpdateState.Failed }
        assertTrue((Updater.state.value as UpdateState.Failed).message.contains("checksum"))
        // later() closes the failed offer so the second check starts over.
        Updater.later()

        // Lower-case hex, two digits per byte, 64 characters in all.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        offerAndStart(999999, sha)
        waitFor("the install prompt") { Updater.state.value is UpdateState.Installing }
        // The Installing state's prompt is the next activity started on the application, and it
        // carries the package-archive MIME type.
        val prompt = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", prompt.type)
    }
}
