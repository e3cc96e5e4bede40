/*
 * Draws the app's call screens in Jetpack Compose: a full-screen one-to-one call, a group call
 * grid, and a draggable mini window used while a call is minimised. Each screen collects state
 * flows from Calls or GroupCalls and from Repo, renders from the current snapshot, and sends every
 * user action back as a call on those same objects. The UI keeps only small remembered view state
 * of its own, such as control visibility, drag offsets and invite picks. Screen-lifetime side
 * effects are set up in DisposableEffects and undone in onDispose: keeping the screen on, the
 * proximity wake lock, audio routing, hidden system bars and auto picture-in-picture. Video goes
 * through VideoView, which attaches a WebRTC track's sink to a SurfaceViewRenderer and detaches it
 * when the track changes or the view is released.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.MainActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.mellarex.app.call.CallBubble
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.call.Phase
import com.mellarex.app.call.Rtc
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.useClock
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack


// ───────────────────────────── group ─────────────────────────────

// Turns automatic picture-in-picture off again once the call screen goes away.
private fun autoPipOffOnDispose(view: View, scope: DisposableEffectScope): DisposableEffectResult {
    // The caller passes its own DisposableEffectScope so that the result built here can be
    // returned from its DisposableEffect block; the lambda runs when that effect leaves
    // composition.
    return scope.onDispose {
        // setAutoEnterEnabled exists only from API 31, so older versions skip the call. If the
        // view's context is not an Activity, the safe cast gives null and nothing is set.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            (view.context as? android.app.Activity)?.setPictureInPictureParams(
                android.app.PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
            )
        }
    }
}

@Composable
fun GroupCallScreen() {
    val gc = GroupCalls
    val callState by gc.state.collectAsState()
    // Returning before GroupCallScreenEffect means the keep-screen-on effect exists only while a
    // group call state exists. When the state turns null, that effect leaves composition and its
    // onDispose clears the flag.
    val s = callState ?: return
    GroupCallScreenEffect()
    val view = LocalView.current

    // Keyed on Unit, so the effect is created once per entry into the screen. Only its dispose
    // side does any work.
    DisposableEffect(Unit) { autoPipOffOnDispose(view, this) }

    val repo = Repo
    val groups by repo.groups.collectAsState()
    val users = repo.users.collectAsState()
    // group is null when Repo.groups has no entry for the call's group. The header then falls back
    // to "Group call", the gradient uses hue 200, and neither the invite button nor the sheet
    // appears.
    val group = groups[s.group]
    val clock = useClock(s.joinedAt)
    // The participant list is you first, then peers with a connection, then the room entries.
    // distinct keeps the first occurrence: with myId a, peers {b} and room [a, b, c], ids is [a,
    // b, c]. These strings are also the grid item keys, and LazyVerticalGrid rejects duplicate
    // keys.
    val ids = (listOf(repo.myId) + s.peers.keys + s.room).distinct()
    // levels stays a State rather than a delegated value. The tiles read .value inside their own
    // item composition, so level updates recompose the tiles instead of this whole screen.
    val levels = gc.levels.collectAsState()

    // Calm, dissolving gradient backdrop.
    val drift = infiniteRepeatable<Float>(tween(9000, easing = LinearEasing), RepeatMode.Reverse)
    // t runs from 0 to 1 over 9 s and back again. This moves the gradient start from x 0 to 600 px
    // and its end from x 300 to 600 px, so the backdrop slowly slides.
    val bg = rememberInfiniteTransition(label = "drift")
    val t by bg.animateFloat(initialValue = 0f, targetValue = 1f, animationSpec = drift, label = "shift")

    // Whether the invite sheet is open; closing the sheet through its dismiss callback sets it
    // back to false.
    var add by remember { mutableStateOf(false) }
    // The selection is remembered here, not inside the sheet, so picks survive closing and
    // reopening it. A member stays marked once rung.
    val picked = remember { mutableStateMapOf<String, Boolean>() }
    // The sheet lists the group's members, so it cannot open without a group, even when add is
    // true.
    if (add && group != null) {
        Sheet({ add = false }, title = "Add to the call") {
            // ids is passed so that only members outside the call are listed. picked is the map
            // remembered just above, so the Ring/Ringing labels persist across sheet openings.
            InviteMembers(group, ids, repo.users.collectAsState(), picked)
        }
    }

    // Three colour stops: the group's hue, the same hue turned 40 and wrapped by % 360 (hue 340
    // gives 20), then near-black.
    Box(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(
                listOf(hueColor(group?.hue ?: 200, true, 0.45f, 0.24f), hueColor(((group?.hue ?: 200) + 40) % 360, true, 0.35f, 0.14f), Color(0xFF0B0B0E)),
                Offset(t * 600f, 0f), Offset(300f + t * 300f, 2400f)
            )
        ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {

            // Header: minimise + group + actions.
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Minimising hands the call to the mini window. The call itself keeps running,
                // because only GroupCalls.minimize is called.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.16f))
                        .press(onClick = { gc.minimize(true) }),
                    Alignment.Center
                ) { Icon(Ic.minimize, "Minimise", Modifier.size(20.dp), tint = Color.White) }
                Spacer(Modifier.width(12.dp))
                GroupAvatar(group, 40.dp)
                Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(group?.name ?: "Group call", color = Color.White, style = T.h3, maxLines = 1)
                    Text(
                        if (s.joining) "Joining…" else "${ids.size} in the call · $clock",
                        color = Color.White.copy(alpha = 0.75f), style = T.small
                    )
                }

                // Only counts are compared: with 5 members and 3 ids the add button shows, and
                // with 5 and 5 it hides.
                if (group != null && group.members.size > ids.size) {
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.16f))
                            .press(onClick = { add = true }),
                        Alignment.Center
                    ) { Icon(Ic.invite, "Add people", Modifier.size(20.dp), tint = Color.White) }
                }
            }

            // ── The canvas ─────────────────────────────────────────────────────
            // One or two people get a single column; from three up the tiles sit two across.
            LazyVerticalGrid(
                GridCells.Fixed(if (ids.size <= 2) 1 else 2),
                Modifier.weight(1f).padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) { gridContent(ids, s, levels, users) }

            // Controls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(vertical = 22.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The icon and label follow s.muted, and active turns the button white while
                // muted. A press calls GroupCalls.toggleMute, and the new state arrives back
                // through the collected flow.
                CtlButton(
                    if (s.muted) Ic.micOff else Ic.mic,
                    if (s.muted) "Unmute" else "Mute", active = s.muted, onClick = gc::toggleMute
                )
                CtlButton(
                    if (s.speaker) Ic.volume else Ic.volumeOff,
                    "Speaker", active = s.speaker, onClick = gc::toggleSpeaker
                )
                // The label names the current camera state rather than the action. active turns
                // the button white while the camera is off.
                CtlButton(
                    if (s.camOff) Ic.videoOff else Ic.video,
                    if (s.camOff) "Camera off" else "Camera", active = s.camOff, onClick = gc::toggleCam
                )
                // Flip is offered only while there is a local track and the camera is on.
                if (s.localVideo != null && !s.camOff) {
                    CtlButton(Ic.flipCam, "Flip", onClick = gc::flip)
                }
                // danger makes this button red, taking precedence over the other styles in
                // CtlButton.
                CtlButton(Ic.phoneOff, "Leave", danger = true, onClick = gc::leave)
            }
        }
    }
}


/**
 * The participant tiles, one per person on the call, your own self-view among them.
 *
 * With one or two people each tile takes the full width; from three up the
 * tiles take a portrait shape.
 */
private fun LazyGridScope.gridContent(
    ids: List<String>,
    call: GroupCallState,
    levels: State<Map<String, Float>>,
    users: State<Map<String, User>>
) {
    // Each item is keyed by its participant id, so a tile keeps its remembered animations when
    // others join or leave, and animateItem can slide it to its new slot. A fresh
    // GroupCallGridItem is built per item and invoked at once with the item scope and index. ids
    // serves both as the lookup list and as the count that sets the tile shape.
    items(ids.size, key = { ids[it] }) { GroupCallGridItem(ids, call, ids, levels, users)(this, it) }
}

/**
 * Tile cell for one participant. Tiles animate in, out, and to their
 * new grid slot when the layout changes.
 */
private class GroupCallGridItem(
    private val items: List<String>,
    private val state: GroupCallState,
    private val tiles: List<*>,
    private val levels: State<Map<String, Float>>,
    private val users: State<Map<String, User>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    /**
     * Invoked directly from gridContent rather than through a lambda, so this function is the item
     * content. Its parameters come from the grid's LazyGridItemScope and the item index.
     */
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val id: String = items[index]
        val me: Boolean = id == Repo.myId

        // Video for the tile. For you, it is the local track unless the camera is off. For a peer,
        // it is the entry in peers, dropped only when cams holds false, so a peer with no cams
        // entry still shows video.
        val feed: VideoTrack? =
            if (me) {
                if (state.camOff) null else state.localVideo
            } else {
                state.peers.get(id)
                    ?.takeIf { state.cams.get(id) != false }
            }

        // A room entry with no peers entry yet counts as still connecting. Your own tile never
        // does.
        val waiting = !me && id !in state.peers
        // For a peer, the mic counts as live unless mics explicitly holds false, so an unknown
        // peer shows as unmuted.
        val live = if (me) !state.muted else state.mics.get(id) != false

        // level is forced to 0 whenever the mic is off, so a muted tile never glows. A peer with
        // no level entry also gets 0.
        CallTile(
            user = users.value.get(id),
            name = if (me) "You" else users.value.get(id)?.name?.substringBefore(' ') ?: "…",
            track = feed,
            mirrored = me,
            micOn = live,
            level = if (live) levels.value.get(id) ?: 0.0f else 0.0f,
            connecting = waiting,
            modifier = with(itemScope) {
                // Ratio 1.3 (wider than tall) for up to two ids and 0.8 (portrait) from three up,
                // matching the one- or two-column grid. animateItem is only available inside the
                // item scope, hence the with(itemScope).
                Modifier
                    .aspectRatio(
                        ratio = if (tiles.size <= 2)
                            1.3f
                        else
                            0.8f,
                    )
                    .animateItem()
            },
        )
    }
}

// Full-screen call UI: reads the live call state, runs the auto-hide timer
// for the controls, draws the remote and local video, and lays out the
// status text, the sharing and bubble prompts, and the bottom controls.
@Composable
fun CallScreen() {
    val state by Calls.state.collectAsState()
    // Nothing is drawn while Calls.state is null; the effects below exist only while a call state
    // is present.
    val s = state ?: return
    CallScreenEffect(s)
    val view = LocalView.current
    val context = LocalContext.current

    // Keyed on phase, video and speaker. Each change disposes the effect, restoring bars and
    // audio, then reapplies it with the new values.
    DisposableEffect(s.phase, s.video, s.speaker) {
        // window is null when the view's context is not an Activity. The system bars are then left
        // as they are, and ctrl stays null, so dispose skips showing them.
        val win = (view.context as? Activity)?.window
        var ctrl: WindowInsetsControllerCompat? = null
        if (win != null) {
            ctrl = WindowCompat.getInsetsController(win, view)
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // While hidden, a swipe from the edge shows the bars briefly without ending this
            // state.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // The previous mode and speaker flag are captured before anything is changed, so onDispose
        // can put them back. Because every key change disposes first, the captured values on a
        // rerun are the ones the previous dispose just restored.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val prevMode = audio.mode
        val prevSpeaker = audio.isSpeakerphoneOn
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // setSpeakerphoneOn is deprecated on newer Android versions, hence the suppression. The
        // speaker follows s.speaker each time the effect runs.
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = s.speaker
        // Restores in reverse: bars first, then the speaker flag, then the audio mode captured at
        // setup.
        onDispose {
            ctrl?.show(WindowInsetsCompat.Type.systemBars())
            audio.isSpeakerphoneOn = prevSpeaker
            audio.mode = prevMode
        }
    }

    val contacts by Repo.users.collectAsState()
    val user = contacts[s.peer]
    // While the activity is in picture-in-picture, this flag switches the screen to the bare video
    // layout below.
    val pipActive by MainActivity.pip
    val elapsed = useClock(s.startedAt)
    // Starts visible. Taps on the background flip it, and the effect below hides it again.
    var controls by remember { mutableStateOf(true) }

    // Hide the controls after a while during an active video call.
    LaunchedEffect(controls, s.phase) {
        // The effect restarts whenever controls or phase change, so a tap that shows the controls
        // again cancels any pending delay and starts a fresh 4.5 s countdown. Voice calls and
        // non-active phases never auto-hide.
        if (controls && s.video && s.phase == Phase.Active) {
            delay(4500)
            controls = false
        }
    }

    // Remote video fills the screen only when a remote track exists, the call is active, and
    // either your side or theirs has video on. In every other case the avatar content is shown.
    val remoteShown = s.remote != null && s.phase == Phase.Active && (s.video || s.remoteVideoOn)
    val subtitle = when (s.phase) {
        // reaching is checked before ringing, so when both are true the subtitle says "Reaching
        // their phone…".
        Phase.Outgoing -> when {
            s.reaching -> "Reaching their phone…"
            s.ringing -> "Ringing…"
            else -> "Calling…"
        }
        Phase.Incoming -> if (s.video) "Incoming video call" else "Incoming voice call"
        Phase.Connecting -> "Connecting…"
        // During an active call the subtitle is the running clock counted from startedAt.
        Phase.Active -> elapsed
        Phase.Ended -> s.endReason
    }

    // In picture-in-picture only the remote video on black is drawn, with no header, controls or
    // prompts. Because of the early return, none of the composables below exist in that mode.
    if (pipActive) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            s.remote?.let { VideoView(it, Modifier.fillMaxSize()) }
        }
        return
    }

    // The background gradient uses the peer's hue, or 220 when the user is unknown. Any tap on the
    // screen toggles the header and controls.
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
            // remoteShown already requires s.remote to be non-null, so the !! holds here.
            VideoView(s.remote!!, Modifier.fillMaxSize())
        }
        // The avatar and rings fade in exactly when the remote video is hidden. They are centred
        // with 120 dp of bottom padding, which lifts them above the centre.
        AnimatedVisibility(
            visible = !remoteShown,
            modifier = Modifier.align(Alignment.Center).padding(bottom = 120.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            CallScreenContent(s, user)
        }

        // The self-view appears only on a video call with a local track and the camera on, and it
        // disappears once the call has ended.
        if (s.video && s.local != null && !s.camOff && s.phase != Phase.Ended) {
            // Full screen until their video shows, then a corner that can be dragged aside.
            val d = LocalDensity.current
            // !remoteShown selects full-screen mode. s.front drives mirroring, and the density is
            // passed down for dp-to-pixel conversions.
            BoxWithConstraints(Modifier.fillMaxSize()) { LocalPreviewContent(!remoteShown, s.local, s.front, d) }
        }

        // The header is always visible without remote video; with video it follows the tap and
        // auto-hide flag.
        AnimatedVisibility(
            visible = controls || !remoteShown,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
        ) {
            CallHeader(user, remoteShown, subtitle, s)
        }

        val prefs by Repo.prefs.flow.collectAsState()
        val bubbleContext = LocalContext.current
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 110.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The pill appears only while you are sharing your screen, scaling and fading in and
            // out.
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

            // The bubble prompt shows only during an active call. It stays until the user
            // dismisses it, which sets bubbleAsked, or until CallBubble reports the bubble as
            // allowed.
            AnimatedVisibility(
                visible = s.phase == Phase.Active && !prefs.bubbleAsked && !CallBubble.allowed(bubbleContext),
                enter = fadeIn(),
                exit = fadeOut(),
            ) { callScreenBubble(bubbleContext, this) }
        }

        // The bottom controls use the same visibility rule as the header, but slide up from below
        // with a springy entrance.
        AnimatedVisibility(
            visible = controls || !remoteShown,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = spring(1f, 420f), initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            CallControls(s)
        }
    }
}


/**
 * For an incoming call this shows only decline and accept. Otherwise it shows a row of secondary
 * controls above a large end button.
 */
@Composable
private fun AnimatedVisibilityScope.CallControls(state: CallState) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
            .navigationBarsPadding().padding(top = 30.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        if (state.phase == Phase.Incoming) {
            IncomingControls(state)
        } else {
            // Secondary controls row
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                CtlButton(if (state.muted) Ic.micOff else Ic.mic, if (state.muted) "Unmute" else "Mute", active = state.muted) { Calls.toggleMute() }
                CtlButton(if (state.speaker) Ic.volume else Ic.volumeOff, "Speaker", active = state.speaker) { Calls.toggleSpeaker() }
                // Camera and flip controls appear only on video calls. The camera label names the
                // action a press performs.
                if (state.video) {
                    CtlButton(if (state.camOff) Ic.videoOff else Ic.video, if (state.camOff) "Camera on" else "Camera off", active = state.camOff) { Calls.toggleCam() }
                    CtlButton(Ic.flipCam, "Flip") { Calls.flip() }
                }
                // Screen sharing can only be started or stopped while the call is active; active
                // highlights the button during sharing.
                if (state.phase == Phase.Active) CtlButton(Ic.screen, if (state.sharing) "Stop sharing" else "Share screen", active = state.sharing) { Calls.toggleScreenShare() }
            }
            Spacer(Modifier.height(22.dp))
            // End call — centred, below the row
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The end button stays after the call ends, labelled "Ended", and a press still
                // calls Calls.end.
                CtlButton(Ic.phoneOff, label = if (state.phase == Phase.Ended) "Ended" else "End", danger = true, size = 72.dp) { Calls.end() }
            }
        }
    }
}

/**
 * The top bar: a minimise button, an encryption chip, the peer's name and an animated status line.
 * hasVideo is remoteShown from CallScreen.
 */
@Composable private fun AnimatedVisibilityScope.CallHeader(u: User?, hasVideo: Boolean, statusText: String, state: CallState) = Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(.5f), Color.Transparent))).statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Box(Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(.16f)).press { Calls.minimize(true) }, contentAlignment = Alignment.Center) { Icon(Ic.minimize, "Minimise", tint = Color.White, modifier = Modifier.size(20.dp)) }
    Spacer(Modifier.weight(1f))
    // The peer's first name for the tip text, or "them" when the user is unknown.
    val tip = u?.name?.substringBefore(' ') ?: "them"
    // When a code exists, tapping the chip shows a 7-second tip comparing it with what the other
    // side sees. With an empty code the tap does nothing and the chip reads "Encrypted".
    Row(Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(.12f)).press { if (state.code.isNotEmpty()) Repo.toast("Ask $tip which emoji they see. If it\u2019s the same four (${state.code}), nobody else can listen in.", duration = 7000L) }.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(Ic.lock, null, tint = Color.White.copy(.8f), modifier = Modifier.size(13.dp)); Text(if (state.code.isNotEmpty()) " ${state.code}" else " Encrypted", style = T.tiny, color = Color.White.copy(.9f))
    }
  }
  // Without remote video the name gets 20 dp of extra top space.
  Text(u?.name ?: "\u2026", style = T.title, color = Color.White, modifier = Modifier.padding(top = if (hasVideo) 0.dp else 20.dp))
  // Each new status string slides up and fades in while the old one slides up and out.
  AnimatedContent(targetState = statusText, transitionSpec = { contentTransform() }, label = "st") { Text(it, style = T.small, color = Color.White.copy(.85f)) }
}

private fun AnimatedContentTransitionScope<*>.contentTransform() = (slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up) + fadeIn()).togetherWith(slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up) + fadeOut())


/**
 * The incoming-call row: decline on the left, and a bobbing accept button on the right.
 */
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
        // floatT runs between 0 and -10 and back every 700 ms, so the accept button bobs up by as
        // much as 10 dp.
        Box(Modifier.offset(y = floatT.dp)) {
            // The icon matches the call type. Calls.accept is passed as the callback to
            // Perms.forCall, which receives whether the call has video.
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
    // Keyed like the audio effect in CallScreen, so each change to phase, video or speaker
    // releases the old lock and decides again.
    DisposableEffect(s.phase, s.video, s.speaker) {
        val live = s.phase != Phase.Ended
        // The screen stays on only for a video call that has not ended. Voice calls rely on the
        // proximity lock below instead.
        view.keepScreenOn = live && s.video
        // Voice call on the earpiece: hold a proximity wake lock, unless the
        // call has video, uses the speaker or a headset is connected.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is taken only when every condition holds: the call is live, has no video, is
        // not on the speaker, the device supports the proximity level, and Rtc.headset reports no
        // headset. Switching to the speaker reruns the effect and drops the lock.
        val wl = if (live && !s.video && !s.speaker &&
            pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) &&
            !Rtc.headset(ctx)
        ) {
            // 3 * 60 * 60 * 1000 = 10,800,000 ms, so the lock releases itself after 3 hours at
            // most.
            @Suppress("DEPRECATION")
            pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "mellarex:ear",
            ).apply { acquire(3 * 60 * 60 * 1000L) }
        } else {
            null
        }
        // Runs before every rerun and when the screen leaves composition.
        onDispose {
            view.keepScreenOn = false
            // The isHeld check skips a lock that has already timed out, since releasing an unheld
            // reference-counted wake lock throws.
            wl?.let { if (it.isHeld) it.release() }
        }
    }
}

/**
 * Keeps the screen on for the whole time the group call screen is composed.
 */
@Composable
private fun GroupCallScreenEffect() {
    val view = LocalView.current
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * The self-view. Full screen with no drag while there is no remote video; otherwise a 112 by 168
 * dp card that can be dragged and settles into a corner. maxWidth and maxHeight come from the
 * enclosing BoxWithConstraints.
 */
@Composable
private fun BoxWithConstraintsScope.LocalPreviewContent(
    showVideo: Boolean,
    local: VideoTrack?,
    mirror: Boolean,
    density: Density,
) {
    // Full-screen mode draws the track and returns before any of the drag state is created.
    if (showVideo) {
        local?.let { VideoView(it, Modifier.fillMaxSize(), mirror) }
        return
    }

    val pipW = 112.dp
    val pipH = 168.dp
    val margin = 16.dp
    // Drag bounds of the preview, in pixels.
    val mPx = with(density) { margin.toPx() }
    // maxX is the left offset that puts the card 16 dp from the right edge. maxY leaves nine
    // margins (144 dp) below the card. On a 400 by 800 dp box at density 2, maxX = (400-112-16)*2
    // = 544 px and maxY = (800-168-144)*2 = 976 px.
    val maxX = with(density) { (maxWidth - pipW - margin).toPx() }
    val maxY = with(density) { (maxHeight - pipH - margin * 9).toPx() }

    // The starting top offset is six margins, 96 dp (192 px at density 2).
    val minYPx = with(density) { (margin * 6).toPx() }
    // The card starts in the top-right corner.
    val startX = maxX
    val startY = minYPx

    // remember has no keys, so the Animatables keep their first start values even if the
    // constraints later change.
    val offX = remember { Animatable(startX) }
    val offY = remember { Animatable(startY) }

    val scope = rememberCoroutineScope()

    // The offset is read inside the layout-phase lambda, so moving the card does not recompose
    // this function.
    val pipModifier = Modifier
        .offset { localPreviewOffset(offX, offY) }
        .size(pipW, pipH)
        .shadow(16.dp, RoundedCornerShape(20.dp))
        .clip(RoundedCornerShape(20.dp))
        .background(Color.Black)
        .pointerInput(Unit) {
            // These variables live for the whole pointerInput block and are shared across
            // gestures, which is why onDragStart resets them.
            var dragAccX = 0f
            var dragAccY = 0f
            var fromX = 0f
            var fromY = 0f
            detectDragGestures(
                onDragStart = {
                    fromX = offX.value
                    fromY = offY.value
                    // The totals restart with each gesture.
                    dragAccX = 0f
                    dragAccY = 0f
                },
                onDrag = { change, drag ->
                    change.consume()
                    dragAccX += drag.x
                    dragAccY += drag.y
                    scope.launch {
                        // The position at drag start plus the accumulated drag picks the corner:
                        // X snaps left when it is under half of maxX, otherwise right.
                        val settleX = fromX + dragAccX < maxX / 2f
                        // Under half of maxY the preview goes to the top margin, otherwise to
                        // maxY.
                        val settleY = fromY + dragAccY < maxY / 2f
                        // Example: with maxX 544, a drag starting at 544 with -300 total gives
                        // 244, which is under 272, so the card heads to the left margin mPx.
                        val destX = if (settleX) mPx else maxX
                        // At the top the card settles at mPx, one margin (16 dp), not at the
                        // six-margin start position.
                        val destY = if (settleY) mPx else maxY
                        // The two axes animate in separate child coroutines. A new animateTo on
                        // the same Animatable cancels the one still running, so the latest drag
                        // event's target wins.
                        launch { offX.animateTo(destX, spring(stiffness = Spring.StiffnessLow)) }
                        launch { offY.animateTo(destY, spring(stiffness = Spring.StiffnessLow)) }
                        // Each drag event launches its own settle toward the corner for the
                        // gesture's total so far.
                    }
                },
            )
        }

    Box(modifier = pipModifier, contentAlignment = Alignment.TopStart) {
        // overlay is true, so the renderer calls setZOrderMediaOverlay and its surface draws above
        // the full-screen remote video surface.
        local?.let { VideoView(it, Modifier.fillMaxSize(), mirror, true) }
    }
}

/**
 * The avatar shown when there is no remote video. It gets rings and a gentle pulse only while the
 * call is ringing in either direction.
 */
@Composable
private fun AnimatedVisibilityScope.CallScreenContent(
    s: CallState,
    who: User?,
) {
    Box(contentAlignment = Alignment.Center) {
        val ringing =
            s.phase == Phase.Outgoing || s.phase == Phase.Incoming
        // Rings draws nothing when ringing is false.
        Rings(Color.White, ringing)
        val infinite = rememberInfiniteTransition(label = "br")
        val scale = infinite.animateFloat(
            initialValue = 1f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(1400),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b"
        )
        // The scale is read inside graphicsLayer, so the pulse updates only the layer and not the
        // composition. Outside ringing the scale is fixed at 1.
        UserAvatar(
            who,
            132.dp,
            Modifier.graphicsLayer { val k = if (ringing) scale.value else 1f; scaleX = k; scaleY = k })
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

/**
 * Background precedence is danger, then primary, then active, then translucent white. The icon
 * turns dark only on an active plain button, where the background is solid white.
 */
@Composable
private fun CtlButton(icon: ImageVector, label: String, active: Boolean = false, danger: Boolean = false, primary: Boolean = false, size: Dp = 64.dp, onClick: () -> Unit) {
    val bg = when { danger -> Color(0xFFE5483B); primary -> Color(0xFF1DB954); active -> Color.White; else -> Color.White.copy(alpha = 0.16f) }
    val fg = if (active && !danger && !primary) Color(0xFF111111) else Color.White
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Pressing shrinks the circle to 86% and gives haptic feedback.
        Box(Modifier.size(size).clip(CircleShape).background(bg).press(scale = 0.86f, haptic = true, onClick = onClick), contentAlignment = Alignment.Center) {
            // Keyed on the icon. Swapping mic for micOff pops the new icon in from half size with
            // a bounce, while the old one shrinks and fades out in 100 ms.
            AnimatedContent(targetState = icon, transitionSpec = {
                (scaleIn(initialScale = 0.5f, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)) + fadeIn()) togetherWith (scaleOut(targetScale = 0.5f, animationSpec = tween(100)) + fadeOut(animationSpec = tween(100)))
            }, label = "ic") { i -> Icon(i, label, tint = fg, modifier = Modifier.size(size * 0.45f)) }
        }
        Text(label, modifier = Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.85f), style = T.tiny)
    }
}

/**
 * Both call flows are collected and handed down as State holders. The mini box reads them itself
 * and prefers the one-to-one call whenever it exists.
 */
@Composable fun MiniCall() {
    val c = Calls.state.collectAsState(); val gc = GroupCalls.state.collectAsState()
    val users = Repo.users.collectAsState(); val groups = Repo.groups.collectAsState()
    val d = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        miniCallBox(d, c, gc, users, groups)
    }
}

// Banner offering to keep the call in a floating bubble, with a button to turn it on and one to dismiss it.
@Composable private fun callScreenBubble(context: Context, visibilityScope: AnimatedVisibilityScope) {
    Row(Modifier.padding(horizontal = 24.dp).clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.14f)).padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Keep the call in a bubble when you open other apps", modifier = Modifier.weight(1f, fill = false), color = Color.White, style = T.small)
        // Starts the activity from CallBubble.permissionIntent. The banner hides once
        // CallBubble.allowed returns true on a later recomposition.
        Text("Turn on", modifier = Modifier.padding(start = 10.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f)).press(onClick = { context.startActivity(CallBubble.permissionIntent(context)) }).padding(horizontal = 12.dp, vertical = 7.dp), color = Color.White, style = T.small.copy(fontWeight = FontWeight.ExtraBold))
        // Dismissing stores bubbleAsked in the preferences, which removes the banner through the
        // visibility condition in CallScreen.
        IconBtn(Ic.close, { Repo.prefs.update { it.copy(bubbleAsked = true) } }, size = 30.dp, tint = Color.White.copy(alpha = 0.7f), bg = Color.Transparent, contentDescription = "Not now")
    }
}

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
    // The box is 120 dp wide. It is 170 dp tall only while an active one-to-one call has remote
    // video, and 120 dp tall otherwise.
    val small = 120.dp
    val big = 170.dp
    val boxW = small
    val boxH = if (call.value?.remote != null && call.value?.phase == Phase.Active) big else small
    // start is the x that leaves 12 dp on the right; it is also the right-hand drag limit. On a
    // 400 dp wide screen at density 2 this is (400-120-12)*2 = 536 px.
    val start = with(density) { (maxWidth - boxW - 12.dp).toPx() }
    // The lowest top offset keeps the box 110 dp above the bottom edge.
    val bottomLimit = with(density) { (maxHeight - boxH - 110.dp).toPx() }
    val leftLimit = with(density) { 12.dp.toPx() }
    val topLimit = with(density) { 90.dp.toPx() }
    val ox = remember { Animatable(start) }
    // The initial y is topLimit plus 40 raw pixels (not dp). At density 2 that is 180 + 40 = 220
    // px.
    val oy = remember { Animatable(40f + topLimit) }
    val miniScope = rememberCoroutineScope()
    // The clock counts from the one-to-one start time, then the group join time, and otherwise
    // from 0.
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
                // Every drag delta is applied at once with snapTo, without animation. x is clamped
                // between leftLimit and start, so the box can never sit further right than where
                // it began; y is clamped between topLimit and bottomLimit.
                detectDragGestures { change, drag ->
                    change.consume()
                    miniScope.launch {
                        ox.snapTo((ox.value + drag.x).coerceIn(leftLimit, start))
                        oy.snapTo((oy.value + drag.y).coerceIn(topLimit, bottomLimit))
                    }
                }
            }
            // A tap opens the full call screen, of the 1:1 call or else the group call.
            .pointerInput(Unit, MiniCallTapHandler(call)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val remoteForMini = call.value?.remote
        // Remote video takes over the whole box only for an active one-to-one call, with the clock
        // laid over it.
        if (remoteForMini != null && call.value?.phase == Phase.Active) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // overlay keeps the mini renderer's surface above other video surfaces.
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
            // A one-to-one call takes precedence; otherwise the avatar of the group call's group
            // is shown.
            if (call.value != null) {
                UserAvatar(users.value[call.value!!.peer], 54.dp)
            } else {
                GroupAvatar(groups.value[groupCall.value?.group ?: ""], 54.dp)
            }
            // For a group call, or an active one-to-one call, this shows the clock. An ended call
            // shows its reason, and any other phase shows "Calling…".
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
                // Mute goes to whichever call is present, choosing the one-to-one call first, the
                // same choice the icon below makes.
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
                    // muted is a Boolean on CallState, so call.value?.muted is non-null exactly
                    // when a one-to-one call exists. The icon therefore follows the same call that
                    // the press handler toggles.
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
                // The red button ends a one-to-one call, or else leaves the group call.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE5483B))
                        .press(onClick = { if (call.value != null) Calls.end() else GroupCalls.leave() }),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.phoneOff, null, Modifier.size(15.dp), tint = Color.White) }
            }
        }
    }
}

/**
 * Rounds each animated pixel value to the nearest whole pixel for the offset.
 */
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
    user: User?,
    name: String,
    track: VideoTrack?,
    mirrored: Boolean,
    micOn: Boolean,
    level: Float,
    connecting: Boolean,
    modifier: Modifier,
) {
    // The raw level is sprung so that the glow, border and scale follow speech without jumping.
    // speaking means the smoothed level is above 0.08.
    val voiceLevel by animateFloatAsState(level, spring(dampingRatio = 0.7f, stiffness = 300f), label = "voice")
    val speaking = voiceLevel > 0.08f
    // speakProgress eases between 0 and 1 over 220 ms and drives the border, glow and ring.
    val speakProgress by animateFloatAsState(if (speaking) 1f else 0f, tween(220), label = "glow")
    val accent = Color(0xFF3DDC84)

    val fieldTransition = rememberInfiniteTransition(label = "wave")
    // field loops from 0 to 1 every 1.4 s and restarts at 0 without reversing, so the ring always
    // travels outward.
    val field by fieldTransition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1_400, easing = LinearEasing)), label = "t",
    )
    // breath swings between 0.985 and 1.015 and back every 2.6 s, for a slight idle pulse.
    val breath by fieldTransition.animateFloat(
        0.985f, 1.015f,
        infiniteRepeatable(tween(2_600), RepeatMode.Reverse), label = "breath",
    )

    // The border grows from 1 dp to 3 dp, and its alpha from 0.15 to 0.9, as speakProgress goes
    // from 0 to 1.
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
        // With a track, the video replaces the glow and avatar; the name chip and mic badge still
        // draw on top.
        if (track != null) {
            VideoView(track, Modifier.fillMaxSize(), mirrored)
        } else {
            // The presence field can spread past a small tile; the parent clip
            // contains it.
            val bloom = 84.dp
            // The canvas is 84 * 2.2 = 184.8 dp across, so r is 92.4 dp.
            Canvas(Modifier.size(bloom * 2.2f)) {
                val r = size.minDimension / 2f
                // Soft radial glow that brightens with the voice.
                val intensity = (0.10f + 0.20f * speakProgress * voiceLevel).coerceIn(0f, 1f)
                // Glow alpha is 0.10 when silent and reaches 0.10 + 0.20 = 0.30 at full speaking
                // with a level of 1.
                drawCircle(
                    brush = Brush.radialGradient(listOf(accent.copy(alpha = intensity), Color.Transparent), radius = r),
                    radius = r,
                )
                // Speaking ring, travelling outward from the avatar's edge.
                val avatarRadius = bloom.toPx() / 2f
                // The ring's radius moves from the avatar edge (42 dp) out to r (92.4 dp) as field
                // goes from 0 to 1. Its alpha falls from 0.6 to 0 and is multiplied by
                // speakProgress, so the ring is invisible when nobody speaks.
                drawCircle(
                    accent.copy(alpha = ((1f - field) * 0.6f * speakProgress).coerceIn(0f, 1f)),
                    radius = avatarRadius + (r - avatarRadius) * field,
                    style = Stroke(2.dp.toPx()),
                )
            }
            Box(
                Modifier.graphicsLayer {
                    // While speaking, the breath is boosted by up to 5% of the level: at level 0.5
                    // the scale is breath * 1.025.
                    val scale = if (speaking) breath * (1f + 0.05f * voiceLevel) else breath
                    scaleX = scale
                    scaleY = scale
                },
                contentAlignment = Alignment.TopStart,
            ) {
                // The avatar is drawn at half opacity while the participant is still connecting.
                UserAvatar(user, bloom, Modifier.graphicsLayer { alpha = if (connecting) 0.5f else 1f })
            }
            if (connecting) {
                // The 130 dp top padding pushes the label below the centred 84 dp avatar.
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
            // The icon and its content description both follow micOn.
            Icon(
                if (micOn) Ic.mic else Ic.micOff,
                if (micOn) "Microphone on" else "Muted",
                Modifier.size(16.dp), tint = Color.White,
            )
        }
    }
}

/** Shows a WebRTC video track; the renderer's tag holds the track its sink is attached to. */
@Composable
fun VideoView(
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
    fit: Boolean = false,
) {
    // factory runs once per view and sets up the renderer. update runs on each recomposition and
    // swaps the attached track only when it differs from the tag. onRelease detaches from the
    // tagged track and releases the renderer.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer shares Rtc's EGL context, and no renderer event listener is passed.
                init(Rtc.egl.eglBaseContext, null)
                // The default fills the view and crops the video; fit letterboxes it instead.
                setScalingType(if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                if (overlay) setZOrderMediaOverlay(true)
            }
        },
        update = { v ->
            if (v.tag != track) {
                (v.tag as? VideoTrack)?.let { runCatching { it.removeSink(v) } }
                // The previous track is detached before the new one is attached, so the renderer
                // takes frames from one track at a time. The tag then makes repeated updates with
                // the same track no-ops. runCatching swallows any exception from addSink or
                // removeSink.
                runCatching { track.addSink(v) }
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
    // Members whose id is not already in the call's id list are listed.
    val notInCall = group.members.filter { it !in inCall }
    // When nobody is left to invite, a message is shown and the loop below runs zero times.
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
            // The label changes once a member is marked in ringing.
            val label = if (ringing[id] == true) "Ringing\u2026" else "Ring"
            val color = if (ringing[id] == true) p.muted else p.accent
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .press {
                        // The map only ever gains true entries, so a member is invited at most
                        // once while GroupCallScreen keeps the map; further taps do nothing.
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
    // Returning before the transition is created means it is dropped when ringing stops, and it
    // starts again from 0 when ringing resumes.
    if (!ringing) return
    val infinite = rememberInfiniteTransition("rings")
    val prog = infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "r")
    Canvas(Modifier.size(320.dp)) {
        for (i in 0..2) {
            // The three rings sit a third of a cycle apart, wrapped by % 1. At prog 0.5 their
            // phases are 0.5, 0.833 and 0.167.
            val p = ((prog.value + i / 3f) % 1f)
            // Each ring grows from 30% to 100% of half the canvas (48 dp to 160 dp on 320 dp),
            // while its alpha fades from 0.35 to 0.
            drawCircle(color.copy(alpha = (1f - p) * 0.35f), radius = size.minDimension / 2 * (0.3f + p * 0.7f))
        }
    }
}
