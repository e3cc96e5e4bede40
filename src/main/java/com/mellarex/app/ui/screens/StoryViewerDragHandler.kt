/*
 * Turns vertical drags into a downward offset held in the drag Animatable. Playback pauses while
 * the finger moves and resumes when the gesture ends or is cancelled. Each delta is added to the
 * current offset and clamped at zero, so dragging up never lifts the view above rest. The
 * callbacks do not suspend, so snaps and animations are launched on the given scope.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mellarex.app.ui.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Story-viewer down-drag to close, or snap back (StoryViewer). */
internal class StoryViewerDragHandler(
    private val drag: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val paused: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                storyViewerSetPaused(paused, true)
                scope.launch { drag.snapTo((drag.value + dragAmount).coerceAtLeast(0f)) }
            },
            onDragEnd = {
                if (drag.value > 220f) {
                    // An offset of 200 plus a last step of 30 gives 230, which is past 220, so the
                    // viewer closes instead of springing back.
                    storyViewerClose()
                } else {
                    scope.launch { drag.animateTo(0f, Motion.pop()) }
                }
                storyViewerSetPaused(paused, false)
            },
            onDragCancel = {
                scope.launch { drag.animateTo(0f, Motion.pop()) }
                storyViewerSetPaused(paused, false)
            },
        )
    }
}
