package com.mellarex.app.ui

import androidx.compose.runtime.mutableStateOf
import com.mellarex.app.Sfx
import com.mellarex.app.data.Repo
import com.mellarex.app.data.sha256
import kotlin.ranges.coerceAtMost

/** App-lock state: locks on startup and after the configured delay in
 *  background. The PIN is stored as a SHA-256 hash with a constant prefix;
 *  failed attempts are throttled on this device. */
object Lock {
    val locked = mutableStateOf(false)
    private var hiddenAt = 0L

    /**
     * Locking needs both a stored PIN hash and a signed-in user.
     */
    fun enabled() = Repo.prefs.value.lockPin.isNotEmpty() && Repo.me.value != null

    fun startup() { if (enabled()) locked.value = true }

    fun onBackground() { hiddenAt = System.currentTimeMillis() }

    fun onForeground() {
        // hiddenAt stays 0 until the first background, so there is no lock before then.
        if (!enabled() || hiddenAt == 0L) return
        // Whole seconds away, compared with lockAfter; 90500 ms away gives 90.
        val away = (System.currentTimeMillis() - hiddenAt) / 1000
        if (away >= Repo.prefs.value.lockAfter) locked.value = true
    }

    private var touchedAt = 0L

    /**
     * Notes a touch on the app. Left untouched in the foreground for the lock delay (when it isn't
     * "at once"), the app locks at the next touch.
     */
    fun touch() {
        val now = System.currentTimeMillis()
        val after = Repo.prefs.value.lockAfter
        if (enabled() && !locked.value && after > 0 && touchedAt > 0 && (now - touchedAt) / 1000 >= after) locked.value = true
        touchedAt = now
    }

    private val tries by lazy {
        Repo.app.getSharedPreferences("wp.lock", 0)
    }

    /** Remaining lockout as text, or null when no lockout is running. */
    fun waitText(): String? {
        val secs = (tries.getLong("until", 0) - System.currentTimeMillis()) / 1000
        // Minutes round up, so 61 s shows "2 min".
        return if (secs > 0) "Too many tries. Try again in " +
            if (secs >= 60) "${(secs + 59) / 60} min" else "$secs s" else null
    }

    fun check(pin: String): Boolean {
        // During a lockout the attempt fails without being counted.
        if (waitText() != null) return false
        // The prefix must match the one in set, or no stored PIN verifies.
        val ok = sha256("wp-lock:$pin") == Repo.prefs.value.lockPin
        if (ok) {
            tries.edit().putInt("fails", 0).putLong("until", 0).apply()
            locked.value = false
            Sfx.play(Sfx.S.Unlock, Sfx.H.Click)
        } else {
            val fails = tries.getInt("fails", 0) + 1
            // From the fifth failure: 30s, 60s, 2m, 4m … capped at 64m.
            val until = if (fails >= 5) System.currentTimeMillis() +
                30_000L * (1L shl (fails - 5).coerceAtMost(7)) else 0L
            // Below five failures until is 0, so waitText reports no lockout.
            tries.edit().putInt("fails", fails).putLong("until", until).apply()
        }
        return ok
    }

    /** Sets a new PIN, or clears the PIN and biometric unlock when null. */
    fun set(pin: String?) {
        Repo.prefs.update {
            it.copy(
                lockPin = pin?.let { p -> sha256("wp-lock:$p") } ?: "",
                lockBio = if (pin == null) false else it.lockBio
            )
        }
    }
}
