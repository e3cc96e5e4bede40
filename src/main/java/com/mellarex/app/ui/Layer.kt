package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Layer(val route: Route) {
    /**
     * 0.0005 is the visibility threshold at which animations of pos settle.
     */
    val pos = Animatable(1f, 0.0005f)   // animated position, starts at 1
    var leaving by mutableStateOf(false)
}
