/*
 * Pairs an attached Uri with optional Picked data and start and end values that default to 0.0.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import com.mellarex.app.data.Picked

internal data class Attached(
    val uri: Uri,
    val picked: Picked? = null,
    val start: Double = 0.0,
    val end: Double = 0.0,
)
