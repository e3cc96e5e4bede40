package com.mellarex.app.call

import android.media.Ringtone
import kotlinx.coroutines.delay

private suspend fun ringLoop(tone: Ringtone) {
    // The current ringtone may already have been replaced or cleared before this runs.
    if (Calls.ringtone !== tone) return
    delay(500)
    while (true) {
        // Restarts the tone whenever it stops, until another ringtone replaces it.
        if (Calls.ringtone === tone && !tone.isPlaying) tone.play()
        if (Calls.ringtone !== tone) break
        delay(500)
    }
}
