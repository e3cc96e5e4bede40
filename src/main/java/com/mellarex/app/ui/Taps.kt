package com.mellarex.app.ui

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified

/** Position of the last tap and the uptime at which it happened. */
object Taps {
    /**
     * Unspecified until the first tap, so recent() returns null before then.
     */
    var at: Offset = Offset.Unspecified
    /**
     * Must hold SystemClock.uptimeMillis(), since recent() subtracts it from that clock.
     */
    var time: Long = 0L

    /** The last tap, but only if it landed within [maxAgeMs]; null once stale. */
    fun recent(maxAgeMs: Long = 1500L): Offset? =
        at.takeIf { it.isSpecified && SystemClock.uptimeMillis() - time < maxAgeMs }
}
