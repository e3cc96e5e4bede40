package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// Call event bubble: who called whom, how long, at what time, with a one-tap
// call-back action that goes through Perms.forCall first.
@Composable
private fun CallCard(m: Message, modifier: Modifier) {
    val p = p
    // A message without a call payload draws nothing.
    val call = m.call ?: return
    val mine = m.from == Repo.myId
    val peerId = if (mine) m.to else m.from
    val missed = call.status == "missed" || call.status == "declined"

    val title = when {
        // Branch order matters: an incoming missed call must match before the generic "missed"
        // case, which is left for my own unanswered calls ("No answer").
        call.status == "missed" && !mine -> "Missed ${if (call.video) "video" else "voice"} call"
        call.status == "missed" -> "No answer"
        call.status == "declined" -> if (mine) "Call declined" else "You declined"
        call.video -> "Video call"
        else -> "Voice call"
    }
    // Only ended calls have a duration to show; every other status takes its wording from
    // Repo.callText.
    val detail = if (call.status == "ended") {
        "${if (mine) "You called" else "Called you"} · ${Repo.callLength(call.secs)}"
    } else Repo.callText(m)
    val meta = "$detail · ${clock(ts(m.createdAt))}"
    val action = if (mine) "Call again" else "Call back"

    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .widthIn(min = 220.dp, max = 280.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(p.card)
                .border(1.dp, p.line, RoundedCornerShape(22.dp))
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background((if (missed) p.danger else p.accent).copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (call.video) Ic.video else Ic.phone,
                        null,
                        Modifier.size(20.dp),
                        tint = if (missed) p.danger else p.accent
                    )
                }
                Spacer(Modifier.width(10.dp))
                // fill = false lets the text column shrink to its content while still wrapping
                // within the 280 dp cap.
                Column(Modifier.weight(1f, fill = false)) {
                    // The red title applies to any incoming missed or declined call, including
                    // "You declined"; outgoing ones only get the red icon.
                    Text(
                        title,
                        color = if (missed && !mine) p.danger else p.text,
                        maxLines = 1,
                        style = T.bodyB
                    )
                    Text(meta, color = p.muted, maxLines = 2, style = T.small)
                }
            }
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(p.card2)
                    .press(scale = 0.97f) { Perms.forCall(call.video) { openDialer(peerId, call.video) } }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) { Text(action, color = p.text, style = T.bodyB) }
        }
    }
}
