/*
 * Checks that Sfx.play's haptic obeys the vibrate setting in Repo.prefs, read through
 * Robolectric's shadow Vibrator. Repo.init comes before Sfx.init, so the settings are there when
 * play reads them.
 */
package com.mellarex.app

import android.content.Context
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Repo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Haptics follow the vibration setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SfxTest {
    @Test fun vibrationSettingMutesHaptics() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        Repo.init(ctx); Sfx.init(ctx)
        val vibrator = shadowOf(ctx.getSystemService(Vibrator::class.java))
        Repo.prefs.update { it.copy(vibrate = false) }
        Sfx.play(Sfx.S.Send, Sfx.H.Heavy)
        // A Heavy haptic with vibrate off leaves the vibrator idle; turning it back on is enough
        // for the same call to vibrate.
        assertFalse(vibrator.isVibrating)
        Repo.prefs.update { it.copy(vibrate = true) }
        Sfx.play(Sfx.S.Send, Sfx.H.Heavy)
        assertTrue(vibrator.isVibrating)
    }
}
