/*
 * Holds settings-screen content as lambdas in a singleton: an empty slot filler and the rows of
 * the About card.
 */
package com.mellarex.app.ui.screens

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.SetRow

/**
 * Only the web row reacts to taps; it opens an ACTION_VIEW intent through Repo.app with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-activity
 * context. The other rows pass chevron = false and no onClick.
 */
internal object SettingsSingletons {
    /**
     * Draws nothing, so it can fill a required composable slot that should stay blank.
     */
    internal val settingsEmptyLambda: @Composable () -> Unit = {}

    // Content of the About card.
    internal val settingsCardLambda: @Composable ColumnScope.() -> Unit = {
        SetRow(Ic.globe, "Open Mellarex on the web", onClick = { Repo.app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.mellarex.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) })
        Divider()
        SetRow(Ic.code, "Native Android app", "Kotlin and Jetpack Compose, calls with WebRTC", chevron = false)
        Divider()
        SetRow(Ic.text, "Font", "Plus Jakarta Sans (SIL Open Font License)", chevron = false)
        Divider()
        SetRow(Ic.smile, "Animated emoji", "Noto Animated Emoji by Google (CC BY 4.0)", chevron = false)
        Divider()
        SetRow(Ic.volume, "Sounds", "Material Design sounds by Google (CC BY 4.0)", chevron = false)
        Divider()
        SetRow(Ic.music, "Story music", "Openly licensed songs found through Openverse; each song credits its artist", chevron = false)
    }
}
