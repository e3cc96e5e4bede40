/*
 * Holds the people list's empty-state item as one lambda, created once with the object.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic

/**
 * The item shows a fixed icon and text and has no state to read.
 */
internal object PeopleSingletons {
    // Empty state of the people list.
    internal val peopleEmptyLambda: @Composable LazyItemScope.() -> Unit = {
        Empty(Ic.contacts, "Find people", "Search for friends to add.")
    }
}
