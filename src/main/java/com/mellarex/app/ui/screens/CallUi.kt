package com.mellarex.app.ui.screens

import android.view.View
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.useClock
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.press

/** A round call control with its label underneath. */
@Composable
private fun CtlButton(vector: ImageVector, label: String, active: Boolean = false, destructive: Boolean = false, highlighted: Boolean = false, lift: Dp = 0.dp, onClick: () -> Unit) {
    // Destructive overrides active, which overrides highlighted.
    val background = when {
        destructive -> p.danger; active -> p.text; highlighted -> p.accent
        else -> Color.White.copy(alpha = 0.16f)
    }
    val tint = if (destructive || active || highlighted) Color.White else Color.White.copy(alpha = 0.92f)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The offset is negated, so a positive lift raises the button.
        Box(
            Modifier.size(58.dp).offset(y = -lift).clip(CircleShape).background(background).press(onClick = onClick),
            Alignment.Center
        ) { Icon(vector, label, Modifier.size(24.dp), tint = tint) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), style = T.overline)
    }
}

// ───────────────────────────── group ─────────────────────────────

// Turns automatic picture-in-picture off again once the call screen goes away.
private fun observeView(view: View, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose {
        // setAutoEnterEnabled exists only from API 31, so older devices skip the reset.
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
    // With no active call the screen draws nothing.
    val s = callState ?: return
    val view = LocalView.current

    // The Unit key means the effect is not restarted on recomposition. Its disposal runs once,
    // when the screen leaves composition.
    DisposableEffect(Unit) { observeView(view, this) }

    val repo = Repo
    val groups by repo.groups.collectAsState()
    val users by repo.users.collectAsState()
    val group = groups[s.group]
    val clock = useClock(s.joinedAt)
    // The local user always comes first, then connected peers, then room entries. Duplicates are
    // dropped because a peer can be both connected and in the room, and the grid below keys each
    // item by this id: a repeated key would make the lazy grid throw.
    val ids = (listOf(repo.myId) + s.peers.keys + s.room).distinct()
    val levels by gc.levels.collectAsState()

    // Calm, dissolving gradient backdrop.
    val drift = infiniteRepeatable<Float>(tween(9000, easing = LinearEasing), RepeatMode.Reverse)
    val bg = rememberInfiniteTransition(label = "drift")
    // Over 9 s t rises from 0 to 1, then reverses back to 0, and repeats forever.
    val t by bg.animateFloat(initialValue = 0f, targetValue = 1f, animationSpec = drift, label = "shift")

    var add by remember { mutableStateOf(false) }
    // The selection is remembered here, not inside the sheet, so picks survive closing and
    // reopening it. Only the keys matter; values are Unit.
    val picked = remember { mutableStateMapOf<String, Any>() }
    // Without a known group there are no members to offer, so the sheet stays closed even if add
    // is set.
    if (add && group != null) {
        Sheet({ add = false }, title = "Add to the call") {
            addPeopleSheet(group, ids, users, picked, Repo.myId)
        }
    }

    // The fallback hue is 200. The second stop is shifted 40 degrees and wrapped, so a hue of 340
    // gives 20. As t runs 0→1 the start point moves from x=0 to 600 and the end from (300, 2400)
    // to (600, 2400).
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

                // This compares counts only. Room entries and unregistered members both affect it,
                // so the sheet can still open and show its empty state.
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
                CtlButton(
                    if (s.muted) Ic.micOff else Ic.mic,
                    if (s.muted) "Unmute" else "Mute", active = s.muted, onClick = gc::toggleMute
                )
                CtlButton(
                    if (s.speaker) Ic.volume else Ic.volumeOff,
                    "Speaker", active = s.speaker, onClick = gc::toggleSpeaker
                )
                CtlButton(
                    if (s.camOff) Ic.videoOff else Ic.video,
                    if (s.camOff) "Camera off" else "Camera", active = s.camOff, onClick = gc::toggleCam
                )
                // Flip appears only while a local video track exists and the camera is on.
                if (s.local != null && !s.camOff) {
                    CtlButton(Ic.flipCam, "Flip", onClick = gc::flip)
                }
                CtlButton(Ic.phoneOff, "Leave", destructive = true, onClick = gc::leave)
            }
        }
    }
}

@Composable
private fun addPeopleSheet(
    group: Group,
    inCall: List<String>,
    users: Map<String, com.mellarex.app.data.UserProfile>,
    picked: SnapshotStateMap<String, Any>,
    me: String
) {
    var query by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        com.mellarex.app.ui.SearchField(query, { query = it }, "Who's not in the call…")
        Spacer(Modifier.height(10.dp))
        // Group members who are registered and not already connected.
        val candidates = group.members
            .filter { it !in inCall && it != me && users.containsKey(it) }
            .filter { query.isBlank() || com.mellarex.app.data.Repo.nameOf(it).contains(query, true) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // A blank query with no candidates means nobody is left to add. With a query, it only
            // means nobody matched.
            if (candidates.isEmpty()) com.mellarex.app.ui.EmptyState(
                Ic.invite,
                if (query.isBlank()) "The whole group is on the call" else "No one else to add"
            )
            candidates.forEach { id ->
                val selected = id in picked.keys
                com.mellarex.app.ui.Card(
                    onClick = { if (selected) picked.remove(id) else picked[id] = Unit },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                ) {
                    com.mellarex.app.ui.Avatar(id, com.mellarex.app.data.Repo.nameOf(id), 40.dp)
                    Text(
                        com.mellarex.app.data.Repo.nameOf(id), modifier = Modifier.weight(1f).padding(start = 12.dp),
                        style = T.h3, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    if (selected) Icon(Ic.check, null, Modifier.size(20.dp), tint = p.accent)
                }
            }
        }
        com.mellarex.app.ui.PrimaryButton(
            text = if (picked.isEmpty()) "Pick someone" else "Call ${picked.size}",
            onClick = {
                val ids = picked.keys.toList()
                com.mellarex.app.call.GroupCalls.join(me, ids.first(), addUsers = ids.drop(1).toSet())
            },
            enabled = picked.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
            icon = Ic.note
        )
    }
}

/**
 * The participant tiles, one per person on the call, your own self-view among them.
 *
 * With one or two people each tile takes the full width; from three up the
 * tiles keep a 3:4 portrait shape.
 */
private fun LazyGridScope.gridContent(
    ids: List<String>,
    call: GroupCallState,
    levels: Map<String, Float>,
    users: Map<String, com.mellarex.app.data.UserProfile>
) {
    val me = Repo.myId

    // A peer with no profile is labelled by raw id with hue 200. A missing level counts as silent.
    val peerFrame: @Composable (String, Modifier) -> Unit = { peer, modifier ->
        val p = users[peer]
        com.mellarex.app.ui.CallFrame(
            call.peers[peer], p?.name ?: peer, p?.hue ?: 200,
            levels = levels[peer] ?: 0f,
            modifier = modifier
        )
    }

    // Your own self-view, mirrored.
    val mine: @Composable (Modifier) -> Unit = { modifier ->
        val profile = users[me]
        com.mellarex.app.ui.CallFrame(
            call.local, "You" + if (call.camOff) " · off" else "",
            profile?.hue ?: 200, levels = 0f, mirror = true, modifier = modifier
        )
    }

    // The tile shape must agree with the column count chosen in GroupCallScreen. Both switch at
    // more than two people.
    val tile = if (ids.size <= 2) Modifier.fillMaxSize() else Modifier.aspectRatio(3f / 4f)
    ids.forEach { who ->
        item(key = who) {
            when (who) {
                // Your own tile uses the local track, mirrored, and always shows a level of 0.
                me -> mine(tile)
                else -> peerFrame(who, tile)
            }
        }
    }
}
