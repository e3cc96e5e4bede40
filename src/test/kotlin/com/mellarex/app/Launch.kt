package com.mellarex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.mellarex.app.data.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command, not a test (surefire's default run leaves this name out): the app's own App and
 * MainActivity in Robolectric, pointed at a server that runs on this machine (-Dserver=http://127.0.0.1:8080; without
 * it the replacement server starts in-process on a free port), kept running for -Dseconds (default 60) while a
 * picture of the screen is written to -Dscreen (default target/screen.png) every two seconds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class Launch {
    init {
        Prefs(RuntimeEnvironment.getApplication()).serverUrl =
            System.getProperty("server") ?: "http://127.0.0.1:${com.mellarex.server.Server(port = 0).start()}"
        // The system creates the manifest's providers at the process start, Robolectric at their first use: this one
        // starts ProcessLifecycleOwner, whose foreground and background App follows.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.mellarex.app.androidx-startup")!!.close()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val out = File(System.getProperty("screen", "target/screen.png"))
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var shot = 0L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
            if (System.currentTimeMillis() - shot < 2000) continue
            shot = System.currentTimeMillis()
            val view = rule.activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $out")
        }
    }
}
