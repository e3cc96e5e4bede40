package com.mellarex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import com.mellarex.app.data.Repo

/**
 * Secures an Activity window against screenshots and recording while any screen asks for it
 * or the saved preference requests it.
 */
internal object Secure {
    /**
     * Number of active secure requests; kept at zero or above.
     */
    private var count = 0

    /**
     * Follows the ContextWrapper chain to its Activity; returns null if none is found.
     */
    private fun activity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** Apply the current policy to the whole Activity window. */
    fun apply(activity: Activity) {
        // The flag is cleared only when no request is active and the preference is off.
        if (count > 0 || Repo.prefs.value.blockShots) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The recents preview is hidden while a PIN lock is set.
            activity.setRecentsScreenshotEnabled(Repo.prefs.value.lockPin.isEmpty())
        }
    }

    internal fun add(ctx: Context, delta: Int) {
        // Clamped so an extra release cannot push the count below zero.
        count = (count + delta).coerceAtLeast(0)
        activity(ctx)?.let(::apply)
    }
}
