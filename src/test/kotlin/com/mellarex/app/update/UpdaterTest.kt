package com.mellarex.app.update

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import java.io.File
import org.junit.After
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
    private val dir = kotlin.io.path.createTempDirectory("releases").toFile()
    private val server = Server(port = 0, releaseDir = dir)

    @After fun down() { server.stop(); dir.deleteRecursively() }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun checksumMismatchFailsWithMessage() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        File(dir, "app.apk").writeBytes(apk)
        File(dir, "release.json").writeText("""{"versionCode":999999,"versionName":"9.0","notes":"New",""" +
            """"files":{"universal":{"name":"app.apk","sha256":"${"0".repeat(64)}","size":${apk.size}}}}""")
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}"
        Repo.init(ctx)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)

        Updater.check(true)
        waitFor("the offer") { Updater.state.value is UpdateState.Ready }
        Updater.start((Updater.state.value as UpdateState.Ready).r)
        waitFor("the failure") { Updater.state.value is UpdateState.Failed }
        assertTrue((Updater.state.value as UpdateState.Failed).message.contains("checksum"))
        Updater.later()
    }
}
