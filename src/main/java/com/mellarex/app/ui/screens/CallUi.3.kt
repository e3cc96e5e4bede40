package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import org.webrtc.VideoTrack
import kotlin.math.roundToInt

private fun Density.localPreviewOffset(
    xAnim: Animatable<Float, AnimationVector1D>,
    yAnim: Animatable<Float, AnimationVector1D>,
): IntOffset = IntOffset(xAnim.value.roundToInt(), yAnim.value.roundToInt())

private fun Density.miniCallOffset(
    xAnim: Animatable<Float, AnimationVector1D>,
    yAnim: Animatable<Float, AnimationVector1D>,
): IntOffset = IntOffset(xAnim.value.roundToInt(), yAnim.value.roundToInt())

/**
 * One participant's tile. With video the tile shows the camera; without it
 * shows the avatar inside a presence glow that follows the voice level, with
 * a ring travelling outward while they speak. A chip shows the name and a
 * badge the microphone state.
 */
@Composable
private fun CallTile(
    user: User,
    name: String,
    track: VideoTrack?,
    mirrored: Boolean,
    micOn: Boolean,
    level: Float,
    connecting: Boolean,
    modifier: Modifier,
) {
    val voiceLevel by animateFloatAsState(level, spring(dampingRatio = 0.7f, stiffness = 300f), label = "voice")
    // The threshold reads the spring-smoothed level rather than the raw one, so short dips in the
    // input don't make the glow, ring and badge flicker on and off.
    val speaking = voiceLevel > 0.08f
    val speakProgress by animateFloatAsState(if (speaking) 1f else 0f, tween(220), label = "glow")
    val accent = Color(0xFF3DDC84)

    // One transition drives both the ring's outward travel and the avatar's breathing.
    val fieldTransition = rememberInfiniteTransition(label = "wave")
    val field by fieldTransition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1_400, easing = LinearEasing)), label = "t",
    )
    val breath by fieldTransition.animateFloat(
        0.985f, 1.015f,
        infiniteRepeatable(tween(2_600), RepeatMode.Reverse), label = "breath",
    )

    // The border goes from 1dp at alpha 0.15 when silent to 3dp at alpha 0.9 while speaking.
    Box(
        modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(
                1.dp + 2.dp * speakProgress,
                accent.copy(alpha = 0.15f + 0.75f * speakProgress),
                RoundedCornerShape(24.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // With video present, the avatar, glow and connecting label are not drawn.
        if (track != null) {
            VideoView(track, Modifier.fillMaxSize(), mirrored)
        } else {
            // The presence field can spread past a small tile; the parent clip
            // contains it.
            val bloom = 84.dp
            Canvas(Modifier.size(bloom * 2.2f)) {
                val r = size.minDimension / 2f
                // Soft radial glow that brightens with the voice.
                val intensity = (0.10f + 0.20f * speakProgress * voiceLevel).coerceIn(0f, 1f)
                drawCircle(
                    brush = Brush.radialGradient(listOf(accent.copy(alpha = intensity), Color.Transparent), radius = r),
                    radius = r,
                )
                // Speaking ring, travelling outward from the avatar's edge.
                val avatarRadius = bloom.toPx() / 2f
                // The ring grows from the avatar's edge (42dp) to the canvas edge (92.4dp, half of
                // 84dp × 2.2) as field goes from 0 to 1. At field 0.5 it is 67.2dp out, with alpha
                // 0.3 at full speakProgress, and it fades to zero as it reaches the edge.
                drawCircle(
                    accent.copy(alpha = ((1f - field) * 0.6f * speakProgress).coerceIn(0f, 1f)),
                    radius = avatarRadius + (r - avatarRadius) * field,
                    style = Stroke(2.dp.toPx()),
                )
            }
            Box(
                Modifier.graphicsLayer {
                    // This is read inside the graphicsLayer block, so the per-frame breath changes
                    // only redraw the layer. Peak scale is 1.015 × 1.05 ≈ 1.066 at full voice.
                    val scale = if (speaking) breath * (1f + 0.05f * voiceLevel) else breath
                    scaleX = scale
                    scaleY = scale
                },
                contentAlignment = Alignment.TopStart,
            ) {
                // The avatar is dimmed to half alpha until the call connects.
                UserAvatar(user, bloom, Modifier.graphicsLayer { alpha = if (connecting) 0.5f else 1f })
            }
            if (connecting) {
                // The top padding pushes the centred label below the avatar.
                Text(
                    "Connecting…", Modifier.align(Alignment.Center).padding(top = 130.dp),
                    color = Color.White.copy(alpha = 0.8f), style = T.tiny,
                )
            }
        }

        // Name chip, readable over video too.
        Text(
            name,
            Modifier
                .align(Alignment.BottomStart)
                .padding(10.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White, style = T.small.copy(fontWeight = FontWeight(700)),
        )
        // Mic state: red when muted, accent while speaking.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(when { !micOn -> Color(0xFFE5483B); speaking -> accent; else -> Color.Black.copy(alpha = 0.45f) }),
            contentAlignment = Alignment.Center,
        ) {
            // The description text also changes with the mic state, so accessibility services
            // announce it.
            Icon(
                if (micOn) Ic.mic else Ic.micOff,
                if (micOn) "Microphone on" else "Muted",
                Modifier.size(16.dp), tint = Color.White,
            )
        }
    }
}
