/*
 * Holds swipe state: x and pick wrap Compose snapshot state, so readers recompose when they
 * change, while startY, rowTop, bubbleTop and job are plain fields that Compose does not observe.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf

import kotlinx.coroutines.Job

class SwipeCtl {
    private val xState = mutableFloatStateOf(0f)
    private val pickState = mutableIntStateOf(-1)
    var x: Float
        get() = xState.floatValue
        set(value) { xState.floatValue = value }
    var pick: Int
        get() = pickState.intValue
        set(value) { pickState.intValue = value }
    var startY = 0f
    var rowTop = 0f
    var bubbleTop = 0f
    var job: Job? = null
}
