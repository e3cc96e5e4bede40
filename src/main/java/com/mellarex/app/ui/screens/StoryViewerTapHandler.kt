/*
 * Routes presses and taps on the story viewer. Any press pauses playback until the finger lifts or
 * the gesture is cancelled. While typing, a completed tap only clears focus and never navigates.
 * Otherwise the tap's x position picks the direction: the left third steps back, and the rest
 * steps forward through items and owners, updating idx, who and the cube animation.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Story-viewer tap navigation (left third goes back, the rest forward) and press-and-hold pause. */
internal class StoryViewerTapHandler(
    private val paused: MutableState<Boolean>,
    private val focus: FocusManager,
    private val typing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val idx: MutableIntState,
    private val who: MutableIntState,
    private val cube: Animatable<Float, AnimationVector1D>,
    private val items: List<List<StoryRecord>>,
    private val owners: List<Profile?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                storyViewerSetPaused(paused, true)
                tryAwaitRelease()
                storyViewerSetPaused(paused, false)
            },
            onTap = { off ->
                if (storyViewerIsTyping(typing)) {
                    focus.clearFocus()
                } else if (off.x < size.width / 3) {
                    // The threshold is whole-pixel width divided by three, so a width of 900 sends
                    // taps with x below 300 back.
                    storyViewerPrev(scope, idx, who, cube)
                } else {
                    storyViewerNext(items, owners, scope, idx, who, cube)
                }
            },
        )
    }
}
