package com.mellarex.app.ui.screens

import android.content.Context
import android.os.PowerManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.Phase
import com.mellarex.app.call.Rtc
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Perms

@Composable
private fun CtlButton(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    danger: Boolean = false,
    primary: Boolean = false,
    size: Dp = 60.dp,
    onClick: () -> Unit,
) {
    val t = WP.t
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(size).clip(CircleShape)
                .background(
                    when {
                        danger -> t.accentEnd
                        primary -> t.accent
                        active -> t.fg
                        else -> t.surface2
                    },
                )
                .clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                label,
                tint = if (active && !danger) t.bg else t.fg,
                modifier = Modifier.size(if (primary || danger) 30.dp else 25.dp),
            )
        }
        Spacer(Modifier.height(7.dp))
        Text(
            label,
            color = if (primary) t.accent else WITBTheme.colors.fg3,
            style = JetBrainsMono,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun IncomingControls(s: CallState) {
    // vertical bobbing offset of the accept button
    val floatT by rememberInfiniteTransition(label = "in").animateFloat(
        0f,
        -10f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "bob",
    )
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        CtlButton(Ic.phoneOff, "Decline", onClick = { Calls.decline() }, size = 74.dp, danger = true)
        // Offset moves only where the button is placed, not its measured size, so the Row layout
        // and the Decline button stay put.
        Box(Modifier.offset(y = floatT.dp)) {
            CtlButton(
                if (s.video) Ic.video else Ic.phone,
                "Accept",
                onClick = { Perms.forCall(s.video) { Calls.accept() } },
                size = 74.dp,
                primary = true,
            )
        }
    }
}

@Composable
private fun CallScreenEffect(s: CallState) {
    val view = LocalView.current
    val ctx = LocalContext.current
    // Re-keyed on phase, video and speaker, so each change disposes the previous run first: the
    // old wake lock is released and the screen flag cleared before the new state applies.
    DisposableEffect(s.phase, s.video, s.speaker) {
        val live = s.phase != Phase.Ended
        // Screen stays on only for a live video call; voice calls may let it sleep.
        view.keepScreenOn = live && s.video
        // Voice call on the earpiece: hold a proximity wake lock, unless the
        // call has video, uses the speaker or a headset is connected.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = if (live && !s.video && !s.speaker &&
            pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) &&
            !Rtc.headset(ctx)
        ) {
            @Suppress("DEPRECATION")
            pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "mellarex:ear",
            ).apply { acquire(3 * 60 * 60 * 1000L) }
        } else {
            null
        }
        onDispose {
            view.keepScreenOn = false
            // The timeout may already have released the lock, and releasing an unheld lock throws,
            // hence the isHeld check.
            wl?.let { if (it.isHeld) it.release() }
        }
    }
}

@Composable
private fun GroupCallScreenEffect() {
    val view = LocalView.current
    // Keyed on Unit, so the screen flag is set once and cleared only when this leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
