/*
 * Keeps two chat-screen composable lambdas as values of a singleton object, so each is built once
 * when the object is first used and every caller gets that same instance.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Spinner

/**
 * Neither lambda reads any state; the spinner row fills the width of its list item, and the back
 * button calls Nav.pop when tapped.
 */
internal object ChatSingletons {
    // Loading row shown at the end of the message list.
    internal val chatSpinnerLambda: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { Spinner(size = 22.dp) }
    }

    // Back button in the chat header.
    internal val chatBackLambda: @Composable () -> Unit = {
        IconBtn(Ic.back, { Nav.pop() }, size = 42.dp, bg = Color.Transparent, contentDescription = "Back")
    }
}
