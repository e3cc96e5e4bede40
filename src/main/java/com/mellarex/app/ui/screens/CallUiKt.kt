package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Phase
import com.mellarex.app.data.User
import com.mellarex.app.ui.UserAvatar
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

@Composable
private fun BoxWithConstraintsScope.LocalPreviewContent(
    showVideo: Boolean,
    local: VideoTrack?,
    mirror: Boolean,
    density: Density,
) {
    // Full-screen video has no drag handling and no preview frame.
    if (showVideo) {
        VideoView(local, Modifier.fillMaxSize(), mirror)
        return
    }

    val pipW = 112.dp
    val pipH = 168.dp
    val margin = 16.dp
    // Drag bounds of the preview, in pixels.
    val mPx = with(density) { margin.toPx() }
    // On a 360dp-wide box, maxX is 360 − 112 − 16 = 232dp.
    val maxX = with(density) { (maxWidth - pipW - margin).toPx() }
    // Nine margins (144dp) are kept free at the bottom; on a 640dp-high box maxY is 640 − 168 −
    // 144 = 328dp.
    val maxY = with(density) { (maxHeight - pipH - margin * 9).toPx() }

    val minYPx = with(density) { (margin * 6).toPx() }
    val startX = maxX
    val startY = minYPx

    // Without remember keys, the start position is read only once, so later size changes do not
    // move the preview.
    val offX = remember { Animatable(startX) }
    val offY = remember { Animatable(startY) }

    val scope = rememberCoroutineScope()

    val pipModifier = Modifier
        .offset { localPreviewOffset(offX, offY, this) }
        .size(pipW, pipH)
        .shadow(16.dp, RoundedCornerShape(20.dp))
        .clip(RoundedCornerShape(20.dp))
        .background(Color.Black)
        .pointerInput(Unit) {
            var dragAccX = 0f
            var dragAccY = 0f
            detectDragGestures(
                onDrag = { change, drag ->
                    change.consume()
                    dragAccX += drag.x
                    dragAccY += drag.y
                    scope.launch {
                        // The accumulated drag delta, not the current position, picks the corner:
                        // X snaps left when it is under half of maxX, otherwise right.
                        val settleX = dragAccX < maxX / 2f
                        // The Y threshold is (6 − 1) × 16dp / 2 = 40dp of drag; under that the
                        // preview goes to the top margin, otherwise to maxY.
                        val settleY = dragAccY < (minYPx - mPx) / 2f
                        val destX = if (settleX) mPx else maxX
                        val destY = if (settleY) mPx else maxY
                        // X and Y run as separate child coroutines so both axes animate at the
                        // same time.
                        launch { offX.animateTo(destX, spring(stiffness = Spring.StiffnessLow)) }
                        launch { offY.animateTo(destY, spring(stiffness = Spring.StiffnessLow)) }
                        // Each drag event launches its own settle, so the totals are cleared once
                        // that coroutine runs and the next event starts counting again.
                        dragAccX = 0f
                        dragAccY = 0f
                    }
                },
            )
        }

    Box(modifier = pipModifier, contentAlignment = Alignment.TopStart) {
        VideoView(local, Modifier.fillMaxSize(), mirror, true)
    }
}

@Composable
private fun AnimatedVisibilityScope.CallScreenContent(
    s: CallState,
    who: User,
) {
    Box(contentAlignment = Alignment.Center) {
        val ringing =
            s.phase == Phase.Outgoing || s.phase == Phase.Incoming
        Rings(Color.White, ringing)
        val infinite = rememberInfiniteTransition(label = "br")
        // This scales from 1 to 1.05 and back, giving a 2.8s cycle.
        val scale = infinite.animateFloat(
            initialValue = 1f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(1400),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b"
        )
        UserAvatar(
            who,
            132.dp,
            Modifier.graphicsLayer { callScreenGraphicsLayer(s, scale, this) })
    }
}

@Composable
private fun AnimatedContentScope.CtlButtonIcon(
    it: ImageVector,
    l: String,
    c: Color,
    size: Dp,

    ) {
    Icon(
        it,
        l,
        Modifier.size(size * 0.42f),
        tint = c
    )
}
