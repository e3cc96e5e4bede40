package com.mellarex.app.ui

import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app-lock PIN: stored hashed, checked, and locked out after five wrong tries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockTest {
    // Repo outlives the test: later ones start without a PIN.
    @org.junit.After fun down() { Repo.prefs.update { it.copy(lockPin = "") }; Lock.locked.value = false }

    @Test fun pinChecksAndLocksOut() {
        Repo.init(ApplicationProvider.getApplicationContext())
        Lock.set("2468")
        assertEquals(64, Repo.prefs.value.lockPin.length)
        assertFalse(Repo.prefs.value.lockPin.contains("2468"))
        assertTrue(Lock.check("2468"))
        repeat(5) { assertFalse(Lock.check("0000")) }
        assertNotNull(Lock.waitText())
        // During the lockout even the right PIN is refused.
        assertFalse(Lock.check("2468"))
    }
}
