/*
 * Renders the full-screen call UI from Calls.state and sends button taps back to Calls. CallScreen
 * collects the call state, contacts, prefs and the picture-in-picture flag. In picture-in-picture
 * it draws only the remote video; otherwise it stacks a gradient, the remote video or avatar card,
 * the local preview, a top bar, prompts and the bottom controls in one Box. A DisposableEffect
 * hides the system bars and switches audio into communication mode with the chosen speaker route,
 * then restores the earlier values when its keys change or the screen leaves. A remembered
 * `controls` flag is toggled by taps and cleared by an auto-hide timer, and InCallControls picks
 * incoming or in-call buttons from the phase.
 */
package com.mellarex.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.mellarex.app.MainActivity
import com.mellarex.app.call.CallBubble
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.Phase
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.hueColor
import kotlinx.coroutines.delay

// Full-screen call UI: reads the live call state, runs the auto-hide timer
// for the controls, draws the remote and local video, and lays out the
// status text, the sharing and bubble prompts, and the bottom controls.
@Composable
fun CallScreen() {
    val state by Calls.state.collectAsState()
    // With no call the composable draws nothing, so every later line can treat s as non-null.
    val s = state ?: return
    val view = LocalView.current
    val context = LocalContext.current

    // Keyed on phase, video and speaker, so any change disposes the old effect and runs it again.
    // Dispose runs first, so on a re-run prevMode and prevSpeaker read the values the last dispose
    // restored, which are those from before the screen appeared.
    DisposableEffect(s.phase, s.video, s.speaker) {
        // The window is reachable only when the view's context is an Activity; otherwise ctrl
        // stays null and both hiding and re-showing the bars are skipped.
        val win = (view.context as? Activity)?.window
        var ctrl: WindowInsetsControllerCompat? = null
        if (win != null) {
            ctrl = WindowCompat.getInsetsController(win, view)
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // While hidden, the bars can still be shown for a moment by swiping from the screen
            // edge.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Saved before being overridden so that onDispose can put the device back as it was.
        val prevMode = audio.mode
        val prevSpeaker = audio.isSpeakerphoneOn
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // The isSpeakerphoneOn setter is deprecated; the annotation only silences that warning.
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = s.speaker
        // Undoes the setup: the bars come back, then the speaker route is restored before the
        // audio mode.
        onDispose {
            ctrl?.show(WindowInsetsCompat.Type.systemBars())
            audio.isSpeakerphoneOn = prevSpeaker
            audio.mode = prevMode
        }
    }

    // The contacts map is looked up by peer; when the peer is missing, user is null and the UI
    // falls back to "…", hue 220 and an empty handle.
    val contacts by Repo.users.collectAsState()
    val user = contacts[s.peer]
    // When this is true, the branch below draws only the remote video.
    val pipActive by MainActivity.pip
    // elapsed becomes the subtitle once the call is Active.
    val elapsed = useClock(s.startedAt)
    // The tap handler, the auto-hide timer and three AnimatedVisibility blocks all share this
    // flag; it starts true so the controls show on entry.
    var controls by remember { mutableStateOf(true) }

    // Hide the controls after a while during an active video call.
    LaunchedEffect(controls, s.phase, s.video) {
        // Because controls is a key, a tap that shows the controls again restarts the 4.5 s
        // countdown, while hiding them or changing phase or video cancels a pending delay.
        if (controls && s.video && s.phase == Phase.Active) {
            delay(4500)
            controls = false
        }
    }

    // The remote video fills the screen only with a remote track, an Active phase, and video on at
    // either end; for example, a voice call where the peer turns the camera on still shows it.
    val remoteShown = s.remote != null && s.phase == Phase.Active && (s.video || s.remoteVideoOn)
    val subtitle = when (s.phase) {
        Phase.Outgoing -> when {
            // reaching is checked before ringing, so it wins when both are set.
            s.reaching -> "Reaching their phone…"
            s.ringing -> "Ringing…"
            else -> "Calling…"
        }
        Phase.Incoming -> if (s.video) "Incoming video call" else "Incoming voice call"
        Phase.Connecting -> "Connecting…"
        Phase.Active -> elapsed
        Phase.Ended -> s.endReason
    }

    // Returns before the gradient, the tap handler and the controls are composed, leaving a black
    // box with the remote video, if any.
    if (pipActive) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            s.remote?.let { VideoView(it, Modifier.fillMaxSize()) }
        }
        return
    }

    // The gradient runs from a tint of the peer's hue to near-black. The tap detector is installed
    // once and flips controls on every tap.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(hueColor(user?.hue ?: 220, true, 0.45f, 0.24f), Color(0xFF0B0B0E))
                )
            )
            .pointerInput(Unit) { detectTapGestures { controls = !controls } },
        contentAlignment = Alignment.TopStart,
    ) {
        if (remoteShown) {
            // remoteShown has already required s.remote != null, which is why the !! is used here.
            VideoView(s.remote!!, Modifier.fillMaxSize())
        }
        // The avatar card fades out whenever remote video takes the screen; the 120.dp bottom
        // padding lifts it above the controls.
        AnimatedVisibility(
            visible = !remoteShown,
            modifier = Modifier.align(Alignment.Center).padding(bottom = 120.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    // The 138dp and 118dp discs behind the 104dp avatar show as a 10dp outer band
                    // ((138−118)/2) and a 7dp inner band ((118−104)/2).
                    Box(
                        Modifier
                            .size(138.dp)
                            .clip(CircleShape)
                            .background(Color(0x40FFFFFF))
                    )
                    Box(
                        Modifier
                            .size(118.dp)
                            .clip(CircleShape)
                            .background(Color(0x50FFFFFF))
                    )
                    WpAvatar(user = user, size = 104.dp, online = false)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        user?.name ?: "…",
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFFFFFFFF),
                    )
                    // The handle part is empty when the user is unknown.
                    WpMono(
                        text = "${user?.handle ?: ""} · Tailscale IP",
                        fontSize = 12.sp,
                        color = Color(0xC0FFFFFF),
                    )
                }
            }
        }

        // The preview shows only in a video call with a local track and the camera on, and it is
        // removed once the call ends. Its last argument is true when no remote video is drawn.
        if (s.video && s.local != null && !s.camOff && s.phase != Phase.Ended) {
            LocalPreview(s.local!!, s.front, !remoteShown)
        }

        // The top bar shows when controls is true or when no remote video is drawn, so auto-hide
        // only matters with remote video on screen. It slides in from above by its own height.
        AnimatedVisibility(
            visible = controls || !remoteShown,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
        ) {
            val activityContext = LocalContext.current
            Row(
                Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name and status row appears only over remote video, because the centered
                // card shows the name otherwise; in that case the Spacer pushes the minimize
                // button to the right.
                if (remoteShown) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        WpAvatar(user = user, size = 32.dp, online = true)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(user?.name ?: "…", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFFFFFFF))
                            val status = if (s.video) "Video call" else "Voice call"
                            // The status joins with the subtitle, so in an Active call it ends
                            // with the elapsed text.
                            Text("$status · $subtitle", fontSize = 11.sp, color = Color(0x9DFFFFFF))
                        }
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already on top of the task
                // instead of stacking a new copy.
                Surface(
                    onClick = {
                        val intent = Intent(activityContext, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
                        activityContext.startActivity(intent)
                    },
                    shape = CircleShape,
                    color = Color(0x22FFFFFF),
                    border = BorderStroke(stroke, Color(0x3AFFFFFF)),
                ) {
                    Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Minimize", tint = Color(0xFFFFFFFF))
                    }
                }
            }
        }

        // The prefs tell whether the bubble prompt has already been asked.
        val prefs by Repo.prefs.flow.collectAsState()
        val bubbleContext = LocalContext.current
        // This column sits 110dp below the status bar and does not depend on controls, so the
        // sharing pill and bubble prompt stay visible when the controls auto-hide.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 110.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimatedVisibility(visible = s.sharing, enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .background(Color(0xB255E0B0))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.ScreenShare, contentDescription = null, tint = Color(0xFFFFFFFF), modifier = Modifier.size(15.dp))
                    Text("You're sharing your screen", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFFFFFFF))
                }
            }

            // The bubble prompt shows only during an Active call, when it has not been asked yet
            // and CallBubble.allowed returns false.
            AnimatedVisibility(
                visible = s.phase == Phase.Active && !prefs.bubbleAsked && !CallBubble.allowed(bubbleContext),
                enter = fadeIn(),
                exit = fadeOut(),
            ) { BubblePrompt(bubbleContext) }
        }

        // The bottom controls follow the same visibility rule as the top bar. They enter with the
        // Motion.snappy spec from below and leave with the default spec.
        AnimatedVisibility(
            visible = controls || !remoteShown,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = Motion.snappy(), initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            InCallControls(s)
        }
    }
}

@Composable
private fun InCallControls(s: CallState) {
    // Weighted spacers at both ends of the row center the buttons between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.weight(1f))

        // An incoming call gets its own three actions separated by equal weighted spacers;
        // return@Row skips all the regular in-call buttons.
        if (s.phase == Phase.Incoming) {
            CtlAction("Decline", Icons.Filled.CallEnd, Color(0xFFE84D5C), 62, onTap = { Calls.reject() })
            Spacer(Modifier.weight(1f))
            // Accepts with the call's own video flag, so a video call is answered as video.
            CtlAction("Accept", Icons.Filled.Phone, Color(0xFF22C55E), 62, onTap = { Calls.accept(s.video) })
            Spacer(Modifier.weight(1f))
            CtlAction(if (s.video) "Camera" else "Mic", Icons.Filled.Mic, Color(0xFF45454E), 48, onTap = {})
            return@Row
        }

        // The two colour arguments swap between white and dark, so the button is highlighted while
        // the mic is muted; the speaker button uses the same swap while the speaker is on.
        CtlBtn(
            if (s.micOff) Icons.Filled.MicOff else Icons.Filled.Mic,
            "Mic",
            if (s.micOff) Color(0xFFFFFFFF) else Color(0x33FFFFFF),
            if (s.micOff) Color(0xFF16161A) else Color(0xFFFFFFFF),
            onTap = { Calls.toggleMic() },
        )
        // Camera and flip buttons exist only in video calls; voice calls go straight from mic to
        // speaker.
        if (s.video) {
            Spacer(Modifier.width(12.dp))
            CtlBtn(
                if (s.camOff) Icons.Filled.VideocamOff else Icons.Filled.Videocam,
                "Camera",
                if (s.camOff) Color(0xFFFFFFFF) else Color(0x33FFFFFF),
                if (s.camOff) Color(0xFF16161A) else Color(0xFFFFFFFF),
                onTap = { Calls.toggleCam() },
            )
            Spacer(Modifier.width(12.dp))
            CtlBtn(Icons.Filled.Cameraswitch, "Flip", Color(0x33FFFFFF), Color(0xFFFFFFFF), onTap = { Calls.flipCamera() })
        }
        Spacer(Modifier.width(12.dp))
        CtlBtn(
            if (s.speaker) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
            if (s.speaker) "Speaker" else "Earpiece",
            if (s.speaker) Color(0xFFFFFFFF) else Color(0x33FFFFFF),
            if (s.speaker) Color(0xFF16161A) else Color(0xFFFFFFFF),
            onTap = { Calls.toggleSpeaker() },
        )
        Spacer(Modifier.width(12.dp))

        // Sharing is enabled for video calls, or for voice calls from API 34; for example, a voice
        // call on API 33 gets a disabled button.
        val canShare = s.video || Build.VERSION.SDK_INT >= 34
        CtlBtn(
            Icons.Filled.ScreenShare,
            "Share",
            if (s.sharing) Color(0xFFFFD761) else Color(0x33FFFFFF),
            Color(0xFFFFFFFF),
            enabled = canShare,
            onTap = { Calls.startScreenShare() },
        )

        Spacer(Modifier.weight(1f))
        // End sits at the far right, framed by weighted spacers, and calls Calls.end.
        CtlAction("End", Icons.Filled.CallEnd, Color(0xFFE84D5C), 62, onTap = { Calls.end() })
        Spacer(Modifier.weight(1f))
    }
}
