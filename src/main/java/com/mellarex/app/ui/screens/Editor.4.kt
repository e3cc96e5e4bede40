/*
 * Holds private helpers for the photo and story editors. The text-entry composable keeps the typed
 * text in a shared nullable MutableState, which it reads and writes only through helper functions.
 * Its Add button is the only call here that also receives the overlay list and the colour state.
 * The float readers return MutableFloatState values directly.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.T

/**
 * Registers an empty onDispose block, so leaving the composition runs no cleanup; DisposableEffect
 * still requires a DisposableEffectResult, which is why onDispose is called at all.
 */
private fun storyMusicBarLambda3(
    scope: DisposableEffectScope
): DisposableEffectResult =
    scope.onDispose { }

/** Full-screen text entry shown over the photo while a text overlay is being typed. */
@Composable
private fun AnimatedVisibilityScope.photoEditorLambda47(textOverlay: MutableState<String?>,
    textColorArgb: MutableState<Color>,
    overlays: SnapshotStateList<Any>) {
    // The 0.7 alpha black scrim dims the photo but leaves it visible, and imePadding shrinks the
    // box by the keyboard insets so the centred field stays above the keyboard.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(0.7f)).imePadding(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null overlay text shows as an empty string because BasicTextField needs a non-null
            // value; each edit goes back through the helper with textOverlay and the new text.
            BasicTextField(
                value = photoEditorLambda29(textOverlay) ?: "", onValueChange = { photoEditorLambda47_0_0_0_0(textOverlay, it) },
                textStyle = T.title.copy(color = photoEditorLambda24(textColorArgb), textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                cursorBrush = SolidColor(Color.White),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Cancel hands null to photoEditorLambda30 together with textOverlay and never
                // touches overlays.
                Btn("Cancel", { photoEditorLambda30(textOverlay, null) })
                // Unlike Cancel, Add also receives overlays and textColorArgb.
                Btn("Add", onClick = { photoEditorLambda47_0_0_1_1_0(textOverlay, overlays, textColorArgb) })
            }
        }
    }
}

/**
 * Reads floatValue rather than value, so the float comes back without boxing.
 */
private fun photoEditorLambda9(drawStrokes: MutableFloatState): Float = drawStrokes.floatValue
private fun photoEditorLambda15(dragStart: MutableFloatState): Float = dragStart.floatValue
