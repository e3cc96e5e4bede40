package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
private fun CtlButton(icon: ImageVector, label: String, active: Boolean = false, danger: Boolean = false, primary: Boolean = false, size: Dp = 64.dp, onClick: () -> Unit) {
    // Order decides precedence: danger beats primary, and primary beats active.
    val bg = when { danger -> Color(0xFFE5483B); primary -> Color(0xFF1DB954); active -> Color.White; else -> Color.White.copy(alpha = 0.16f) }
    // A dark glyph is used only on the plain white active background. Danger and primary buttons
    // keep white even when active.
    val fg = if (active && !danger && !primary) Color(0xFF111111) else Color.White
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size).clip(CircleShape).background(bg).press(scale = 0.86f, haptic = true, onClick = onClick), contentAlignment = Alignment.Center) {
            // Keyed on the icon, so swapping it (such as a toggle) animates: the new icon springs
            // in from half scale while the old one shrinks and fades within 100 ms. The glyph is
            // 45% of the button, so 64 dp gives 28.8 dp.
            AnimatedContent(targetState = icon, transitionSpec = {
                (scaleIn(initialScale = 0.5f, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)) + fadeIn()) togetherWith (scaleOut(targetScale = 0.5f, animationSpec = tween(100)) + fadeOut(animationSpec = tween(100)))
            }, label = "ic") { i -> Icon(i, label, tint = fg, modifier = Modifier.size(size * 0.45f)) }
        }
        Text(label, modifier = Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.85f), style = T.tiny)
    }
}

@Composable private fun LocalPreview(track: VideoTrack, mirror: Boolean, flip: Boolean) {
    // Density is read here because update runs outside composition, where LocalDensity cannot be
    // read.
    val d = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Mirroring is set in both factory and update so a later change to mirror reaches the
        // existing view. On release, removeSink and release each run in their own runCatching, so
        // a failing removeSink never skips release.
        AndroidView(
            factory = { ctx -> SurfaceViewRenderer(ctx).apply { setScalingType(org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL); setZOrderMediaOverlay(true); setMirror(mirror) } },
            update = { v -> Viewport.fit(maxWidth.value, maxHeight.value, d.density, if (flip) 0.5625f else 16f / 9f, v); v.setMirror(mirror); track.addSink(v) },
            onRelease = { v -> runCatching { track.removeSink(v) }; runCatching { v.release() } },
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable fun MiniCall() {
    val c = Calls.state.collectAsState(); val gc = GroupCalls.state.collectAsState()
    val users = Repo.users.collectAsState(); val groups = Repo.groups.collectAsState()
    val d = LocalDensity.current
    // The constraints scope is passed on so the content can size itself from the available space.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        miniCallContent(d, c, gc, users, groups, this)
    }
}

// Banner offering to keep the call in a floating bubble, with a button to turn it on and one to dismiss it.
@Composable private fun callScreenBubble(context: Context, visibilityScope: AnimatedVisibilityScope) {
    Row(Modifier.padding(horizontal = 24.dp).clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.14f)).padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets long text wrap instead of pushing the buttons off the row.
        Text("Keep the call in a bubble when you open other apps", modifier = Modifier.weight(1f, fill = false), color = Color.White, style = T.small)
        Text("Turn on", modifier = Modifier.padding(start = 10.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f)).press(onClick = { Requesters.requestOverlay(context) }).padding(horizontal = 12.dp, vertical = 7.dp), color = Color.White, style = T.small.copy(fontWeight = FontWeight.ExtraBold))
        // Dismissing is saved to prefs, not just hidden for this screen.
        IconBtn(Ic.close, { Repo.prefs.update { it.copy(showBubbleBanner = false) } }, size = 30.dp, tint = Color.White.copy(alpha = 0.7f), bg = Color.Transparent, contentDescription = "Not now")
    }
}
