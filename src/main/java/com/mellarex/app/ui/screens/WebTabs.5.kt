/*
 * Renders two Compose pieces for the web-style screens: a recent-call card and a row of three stat
 * tiles. The call card works out the other party, a status label and the talk time from a CallLog.
 * It shows that party's live online state from Repo.presence and opens their chat when the card is
 * pressed. The stats row reads three State holders passed in by the caller, so it recomposes when
 * any of them changes. Both use the palette's card colour and add a glass border only when the
 * palette's prism flag is set.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.Presence
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// ── Web-style screens: the recent-call row with its call-back button, and the
//    stats row of the Settings tab.

@Composable
fun WebCallRow(log: CallLog, user: User?) {
    val p = p
    // Only an unanswered incoming call counts as missed and is drawn in the danger colour; an
    // outgoing call with status "missed" keeps the normal colours and is labelled "No answer"
    // below.
    val missed = log.status == "missed" && !log.outgoing
    // Talk time in seconds, from answer to hang-up, and 0.0 if either time is absent. For example,
    // answered at 10,000 ms and ended at 100,000 ms gives 90.0.
    val dur =
        if (log.answeredAt != null && log.endedAt != null)
            (ts(log.endedAt) - ts(log.answeredAt)) / 1000.0
        else 0.0
    // The other party is the recipient on outgoing calls and the caller on incoming ones; the
    // chat, the presence lookup and the avatar dot all use it.
    val peer = if (log.outgoing) log.to else log.from
    // Status is checked before direction, so a missed or declined call never falls through to
    // "Outgoing" or "Incoming".
    val label = when {
        log.status == "missed" -> if (log.outgoing) "No answer" else "Missed"
        log.status == "declined" -> "Declined"
        log.outgoing -> "Outgoing"
        else -> "Incoming"
    }
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 5.dp).fillMaxWidth()
            .clip(RoundedCornerShape(22.dp)).background(p.card)
            .then(if (p.prism) Modifier.border(1.dp, p.glassLine, RoundedCornerShape(22.dp)) else Modifier)
            .press(scale = 0.98f) { Nav.openChat(peer) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The presence map is keyed by peer; a peer with no entry shows as offline.
        UserAvatar(user, 46.dp, online = Repo.presence.collectAsState().value[peer]?.online == true)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                user?.name ?: "…",
                style = T.bodyB.copy(fontWeight = FontWeight(800), fontSize = 16.sp),
                color = if (missed) p.danger else p.text,
                maxLines = 1,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (log.outgoing) Ic.outArrow else Ic.inArrow,
                    null,
                    Modifier.size(13.dp),
                    tint = if (missed) p.danger else p.ok,
                )
                // Minutes are truncated but never shown as less than 1: 90 s becomes 1 min, 30 s
                // becomes 1 min and 150 s becomes 2 min. The segment is dropped when the talk time
                // is 0.
                Text(
                    " $label ${if (log.video) "video" else "audio"} · ${clock(ts(log.startedAt))}" +
                        if (dur > 0) " · ${maxOf((dur / 60).toInt(), 1)} min" else "",
                    style = T.small, color = p.muted,
                    maxLines = 1,
                )
            }
        }
        IconBtn(
            if (log.video) Ic.video else Ic.phone,
            { Perms.forCall(log.video) { peer.let { _ -> } } },
            size = 42.dp,
            bg = if (p.dark) p.card2 else Color.White,
            contentDescription = "Call back",
        )
    }
}

/**
 * Lays out the chat, online and call counts as equal-width tiles, each weighted 1f inside the Row.
 */
@Composable
private fun LazyItemScope.settingsStatsItem(
    chatsState: State<Map<*, *>>,
    presenceState: State<Map<String, Presence>>,
    user: User,
    callsState: State<List<*>>,
    p: Palette,
) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each pair is a count and its caption. The online count skips the signed-in user, so a
        // user who is alone online sees 0.
        val stats = listOf(
            chatsState.value.size to "Chats",
            // Online users, not counting the signed-in one
            (presenceState.value
                .count { it.value.online && it.key != user.id }) to "Online now",
            callsState.value.size to "Calls",
        )
        stats.forEach { (n, l) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(p.card)
                    .then(if (p.prism) Modifier.border(1.dp, p.glassLine, RoundedCornerShape(20.dp)) else Modifier)
                    .padding(14.dp)
            ) {
                Text("$n", style = T.h2.copy(fontSize = 24.sp), color = p.text)
                Text(l, style = T.small, color = p.muted)
            }
        }
    }
}
