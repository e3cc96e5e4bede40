package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.Phase
import com.mellarex.app.ui.Ic

@Composable
private fun AnimatedVisibilityScope.CallControls(state: CallState) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
            .navigationBarsPadding().padding(top = 30.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Only an incoming call gets the answer and decline controls; every other phase, Ended
        // included, gets the in-call row and the end button.
        if (state.phase == Phase.Incoming) {
            IncomingControls(state)
        } else {
            // Secondary controls row
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The label names the action a tap performs, while active highlights the current
                // muted state.
                CtlButton(if (state.muted) Ic.micOff else Ic.mic, if (state.muted) "Unmute" else "Mute", active = state.muted) { Calls.toggleMute() }
                CtlButton(if (state.speaker) Ic.volume else Ic.volumeOff, "Speaker", active = state.speaker) { Calls.toggleSpeaker() }
                // Camera and flip controls appear only on video calls.
                if (state.video) {
                    CtlButton(if (state.camOff) Ic.videoOff else Ic.video, if (state.camOff) "Camera on" else "Camera off", active = state.camOff) { Calls.toggleCam() }
                    CtlButton(Ic.flipCam, "Flip") { Calls.flip() }
                }
                // Screen sharing is offered only once the call is Active, so it is hidden while
                // ringing, connecting or after the call has ended.
                if (state.phase == Phase.Active) CtlButton(Ic.screen, if (state.sharing) "Stop sharing" else "Share screen", active = state.sharing) { Calls.toggleScreenShare() }
            }
            Spacer(Modifier.height(22.dp))
            // End call — centred, below the row
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // In the Ended phase the button stays visible with the label "Ended", and a tap
                // still calls hangup.
                CtlButton(Ic.phoneOff, label = if (state.phase == Phase.Ended) "Ended" else "End", alert = true, size = 72.dp) { Calls.hangup() }
            }
        }
    }
}
