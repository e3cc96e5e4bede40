/*
 * Composes the appearance and app-lock screens directly and checks what they write to Repo.prefs
 * and Lock. Before each test, up() initialises Repo and sets user u1 as the current user. down()
 * clears the user, the lock flag and the stored PIN, because Repo and Lock outlive a test. The PIN
 * test taps digit keys by their text and reads the failure count straight from SharedPreferences.
 */
package com.mellarex.app.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.screens.AppearanceScreen
import com.mellarex.app.ui.screens.LockScreen
import com.mellarex.app.ui.screens.LockSettingsScreen
import com.mellarex.app.withComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screens as the settings tab opens them: appearance and the app lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp") // a phone tall enough for the whole PIN pad
class SettingsTest {
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun up() {
        Repo.init(ctx)
        Repo.setMe(User("u1", "ann", "Ann"))
    }

    @After fun down() { Repo.me.value = null; Lock.locked.value = false; Repo.prefs.update { it.copy(lockPin = "") } }

    @Test fun themeChangesPrefsAndPalette() {
        var drawn: Palette? = null
        // drawn captures p inside VeepTheme on every composition, so after each click it holds the
        // palette in use.
        rule.setContent { VeepTheme { drawn = p; AppearanceScreen() } }
        rule.onNodeWithText("Dark").performClick()
        rule.runOnIdle {
            assertEquals("dark", Repo.prefs.value.theme)
            assertTrue(drawn!!.dark)
        }
        rule.onNodeWithText("Light").performClick()
        rule.runOnIdle { assertFalse(drawn!!.dark) }
    }

    /**
     * Taps each digit's key in order, so "1234" clicks the keys 1, 2, 3 and 4.
     */
    private fun pin(digits: String) = digits.forEach { rule.onNodeWithText(it.toString()).performClick() }

    @Test fun pinLocksAtForegroundAndUnlocks() {
        // The content switches on Lock.locked, so locking on return from the background swaps in
        // LockScreen without a new setContent.
        rule.setContent { if (Lock.locked.value) LockScreen() else LockSettingsScreen() }
        pin("1234")
        rule.onNodeWithText("Enter it again").assertExists()
        pin("1234")
        rule.runOnIdle { assertTrue(Repo.prefs.value.lockPin.isNotEmpty()) }
        rule.onNodeWithText("Change PIN").assertExists()

        // Off to the background and back: locked (the delay is "at once").
        Lock.onBackground()
        Lock.onForeground()
        rule.onNodeWithText("Enter your PIN").assertExists()

        pin("9999")
        rule.onNodeWithText("Wrong PIN").assertExists()
        // Failures are counted in the "wp.lock" SharedPreferences file under "fails": one wrong
        // PIN gives 1, and the right PIN below resets the count to 0.
        assertEquals(1, ctx.getSharedPreferences("wp.lock", 0).getInt("fails", 0))
        assertTrue(Lock.locked.value)
        pin("1234")
        rule.runOnIdle { assertFalse(Lock.locked.value) }
        assertEquals(0, ctx.getSharedPreferences("wp.lock", 0).getInt("fails", 0))
        rule.onNodeWithText("Change PIN").assertExists()
    }
}
