package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.call.Phase
import com.mellarex.app.data.useClock
import com.mellarex.app.data.Group
import com.mellarex.app.data.User
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Draggable mini call box: shows the remote video or the avatar, the call status and the
// mute and hang-up controls.
@Composable
private fun BoxWithConstraintsScope.miniCallBox(
    density: Density,
    call: State<CallState?>,
    groupCall: State<GroupCallState?>,
    users: State<Map<String, User>>,
    groups: State<Map<String, Group>>,
) {
    val small = 120.dp
    val big = 170.dp
    val boxW = small
    // Only a 1:1 call with remote video in the Active phase gets the taller 170dp box. Group calls
    // and every other phase keep the 120dp square.
    val boxH = if (call.value?.remote != null && call.value?.phase == Phase.Active) big else small
    // This rightmost x is both the starting position and the upper bound for dragging. For
    // example, with maxWidth 400dp the box starts at 268dp, leaving a 12dp right margin.
    val start = with(density) { (maxWidth - boxW - 12.dp).toPx() }
    // The bottom bound depends on boxH, so it moves when the box switches between the small and
    // tall sizes. coerceIn throws when this falls below topLimit, which requires maxHeight to be
    // at least boxH plus 200dp.
    val bottomLimit = with(density) { (maxHeight - boxH - 110.dp).toPx() }
    val leftLimit = with(density) { 12.dp.toPx() }
    val topLimit = with(density) { 90.dp.toPx() }
    // The position is remembered across recompositions and is only clamped again on the next drag.
    val ox = remember { Animatable(start) }
    // 40f is in pixels, not dp, so the box starts just below the top bound.
    val oy = remember { Animatable(40f + topLimit) }
    val miniScope = rememberCoroutineScope()
    // A 1:1 call's start time wins over the group join time. The value is 0 when neither call is
    // present.
    val miniStart = call.value?.startedAt ?: groupCall.value?.joinedAt ?: 0L
    val miniClock = useClock(miniStart)

    Column(
        Modifier
            .offset { IntOffset(ox.value.roundToInt(), oy.value.roundToInt()) }
            .size(boxW, boxH)
            .shadow(20.dp, RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF1F1F26), Color(0xFF0B0B0E)),
                    start = Offset.Zero,
                    end = Offset(300f, 400f),
                ),
            )
            .pointerInput(Unit) {
                // Consuming marks the movement as handled for the other pointer handlers.
                detectDragGestures { change, drag ->
                    change.consume()
                    // snapTo suspends, so each drag step runs in a coroutine. Each step is clamped
                    // to the allowed rectangle.
                    miniScope.launch {
                        ox.snapTo((ox.value + drag.x).coerceIn(leftLimit, start))
                        oy.snapTo((oy.value + drag.y).coerceIn(topLimit, bottomLimit))
                    }
                }
            }
            .pointerInput(Unit) {
                // A tap opens the full call screen only for 1:1 calls. Tapping during a group call
                // does nothing.
                detectTapGestures(onTap = {
                    if (call.value != null) Page.callOpen = true
                })
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val remoteForMini = call.value?.remote
        if (remoteForMini != null && call.value?.phase == Phase.Active) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                VideoView(remoteForMini, Modifier.fillMaxSize(), overlay = true)
                Text(
                    text = miniClock,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    style = T.tiny,
                )
            }
        } else {
            if (call.value != null) {
                UserAvatar(users.value[call.value!!.peer], 54.dp)
            } else {
                GroupAvatar(groups.value[groupCall.value?.group ?: ""], 54.dp)
            }
            // Group calls always show the clock. An ended 1:1 call shows its end reason, or
            // nothing if there is none.
            val miniStatus = when {
                call.value == null -> miniClock
                call.value?.phase == Phase.Active -> miniClock
                call.value?.phase == Phase.Ended -> call.value?.endReason ?: ""
                else -> "Calling…"
            }
            Text(
                text = miniStatus,
                color = Color.White,
                style = T.tiny,
                modifier = Modifier.padding(top = 8.dp),
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mute goes to the 1:1 call whenever one exists, otherwise to the group call.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.16f))
                        .press(onClick = {
                            if (call.value != null) Calls.toggleMute() else GroupCalls.toggleMute()
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (call.value?.muted != null) {
                            if (call.value?.muted == true) Ic.micOff else Ic.mic
                        } else {
                            if (groupCall.value?.muted == true) Ic.micOff else Ic.mic
                        },
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color.White,
                    )
                }
                // Ends a 1:1 call, or only leaves a group call.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE5483B))
                        .press(onClick = { if (call.value != null) Calls.hangup() else GroupCalls.leave() }),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.phoneOff, null, Modifier.size(15.dp), tint = Color.White) }
            }
        }
    }
}
