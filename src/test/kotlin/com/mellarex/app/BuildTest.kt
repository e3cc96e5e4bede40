package com.mellarex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not in the build yet
class BuildTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** aapt makes R; public.xml keeps the ids the first commit's R$*.java gave, and the resources load. */
    @Test fun pinnedIdsHold() {
        assertEquals(0x7f070074, R.drawable.companion_coach)
        assertEquals(0x7f070081, R.drawable.ic_notification)
        assertEquals(0x7f080001, R.font.jakarta)
        assertEquals(0x7f0e0013, R.raw.sfx_delete)
        assertEquals(0x7f0e001f, R.raw.sfx_up)
        assertEquals(0x7f090057, coil.base.R.id.coil_request_manager)
        assertEquals("companion_teacher", ctx.resources.getResourceEntryName(R.drawable.companion_teacher))
        ctx.resources.openRawResource(R.raw.sfx_send).use { assert(it.read() >= 0) }
    }

    /** Settings written through Prefs.update are read back by a fresh Prefs, as the app does at start. */
    @Test fun settingsSurviveRestart() {
        Prefs(ctx).update { it.copy(theme = "dark", textScale = 1.2f) }
        val again = Prefs(ctx).value
        assertEquals("dark", again.theme)
        assertEquals(1.2f, again.textScale)
    }
}
