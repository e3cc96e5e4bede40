package com.mellarex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** A single mood chip in the music picker; selecting it sets the mood. */
class MoodChipItem(
    private val items: List<String>,
    private val mood: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val m = items[index]
        // Selection compares label strings, so duplicate labels all show selected together.
        Chip(
            label = m,
            selected = m == mood.value,
            onClick = { mood.value = m },
        )
    }
}
