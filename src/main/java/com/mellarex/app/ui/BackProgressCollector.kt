package com.mellarex.app.ui

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.FastOutSlowInEasing
import kotlinx.coroutines.flow.FlowCollector

// Predictive back: slides the top layer with the gesture progress, eased with
// fast-out-slow-in and scaled to at most 0.9.
class BackProgressCollector(private val top: Layer?) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Progress 0 gives 0 and progress 1 gives 0.9. A null top ignores every event.
        top?.pos?.snapTo(FastOutSlowInEasing.transform(value.progress) * 0.9f)
    }
}
