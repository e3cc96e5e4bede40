package com.mellarex.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.call.Rtc
import com.mellarex.app.data.Group
import com.mellarex.app.data.User
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Shows a WebRTC video track; the renderer's tag holds the track its sink is attached to. */
@Composable
fun VideoView(
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
    fit: Boolean = false,
) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(Rtc.egl.eglBaseContext, null)
                setScalingType(if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                // This draws the surface above other SurfaceViews.
                if (overlay) setZOrderMediaOverlay(true)
            }
        },
        update = { v ->
            if (v.tag != track) {
                (v.tag as? VideoTrack)?.let { runCatching { it.removeSink(v) } }
                // The sink is swapped only when the track changes, so recomposing with the same
                // track never adds a second sink.
                runCatching { track.addSink(v) }
                // The tag records the attached track so a later swap or onRelease can detach it.
                v.tag = track
            }
            v.setMirror(mirror)
        },
        onRelease = { v ->
            (v.tag as? VideoTrack)?.let { runCatching { it.removeSink(v) } }
            v.release()
        },
    )
}

// ── Group call ───────────────────────────────────────────────────────────────

/** Who haven't joined yet — invite them to join mid-call. */
@Composable
private fun ColumnScope.InviteMembers(
    group: Group,
    inCall: List<String>,
    users: State<Map<String, User>>,
    ringing: SnapshotStateMap<String, Boolean>,
) {
    val notInCall = group.members.filter { it !in inCall }
    if (notInCall.isEmpty()) {
        Text(
            "Everyone in the group is already in the call.",
            Modifier.padding(22.dp),
            color = p.muted,
            style = T.body,
        )
    }
    for (id in notInCall) {
        val user = users.value[id]
        SetRow(null, user?.name ?: "Member", user?.username?.let { "@$it" }, chevron = false) {
            val label = if (ringing[id] == true) "Ringing\u2026" else "Ring"
            val color = if (ringing[id] == true) p.muted else p.accent
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .press {
                        // This guard sends at most one invite per member, because the flag is
                        // never cleared here.
                        if (ringing[id] != true) {
                            GroupCalls.invite(id)
                            ringing[id] = true
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = color,
                style = T.bodyB,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun Rings(color: Color, ringing: Boolean) {
    // Returning before the transition is created means no animation runs while not ringing.
    if (!ringing) return
    val infinite = rememberInfiniteTransition("rings")
    val prog = infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "r")
    Canvas(Modifier.size(320.dp)) {
        for (i in 0..2) {
            // Each ring is offset by a third of a cycle, so the three stay evenly spaced. For
            // example, at prog 0.8, ring 1 is at (0.8 + 0.333) % 1 ≈ 0.133.
            val p = ((prog.value + i / 3f) % 1f)
            // As a ring's phase goes from 0 to 1, it grows from 30% to 100% of the half-size and
            // fades from alpha 0.35 to 0. On the 320dp canvas, that is a radius of 48dp to 160dp.
            drawCircle(color.copy(alpha = (1f - p) * 0.35f), radius = size.minDimension / 2 * (0.3f + p * 0.7f))
        }
    }
}
