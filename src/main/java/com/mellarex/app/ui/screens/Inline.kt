/*
 * Holds one app-wide observable value, null until something assigns it.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object Inline {
    val playing: MutableState<Any?> = mutableStateOf(null)
}
