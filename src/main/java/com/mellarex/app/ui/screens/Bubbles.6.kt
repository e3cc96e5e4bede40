package com.mellarex.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.Poll
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// Poll body of a message bubble: the question, each option with its share of the votes and a bar,
// and the vote total.
@Composable
private fun PollContent(m: Message, mine: Boolean) {
    val poll = m.poll ?: return
    val palette = p
    val onBubble = if (mine) palette.accentInk else palette.text
    // This is empty until the current user has voted, and it gates both the result bars and the
    // percentages.
    val myVotes = poll.votes[Repo.myId].orEmpty()
    // This counts voters, not votes. In a multi-choice poll one voter can pick several options, so
    // the percentages can add up to more than 100%. For example, with 2 voters choosing {0,1} and
    // {0}, option 0 shows 100% and option 1 shows 50%.
    val total = poll.votes.size
    Column(
        Modifier
            .padding(start = 14.dp, end = 14.dp, top = 10.dp)
            .width(250.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.poll, null, Modifier.size(15.dp), onBubble.copy(alpha = 0.7f))
            Text(
                if (poll.multi) "  Poll · choose any" else "  Poll",
                style = T.tiny,
                color = onBubble.copy(alpha = 0.7f),
            )
        }
        Text(
            poll.question,
            style = T.bodyB.copy(fontWeight = FontWeight(800)),
            color = onBubble,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        // Each count is index-aligned with poll.options and is the number of voters whose choice
        // set contains that index.
        val counts = poll.options.indices.map { i -> poll.votes.values.count { it.contains(i) } }
        poll.options.forEachIndexed { i, option ->
            val picked = i in myVotes
            // Results stay hidden until the user has voted
            val fraction by animateFloatAsState(
                targetValue = if (total != 0 && myVotes.isNotEmpty()) counts[i].toFloat() / total else 0f,
                animationSpec = Motion.soft(),
                label = "poll$i",
            )
            Box(
                Modifier
                    .padding(vertical = 3.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(onBubble.copy(alpha = 0.08f))
                    .press(scale = 0.97f, haptic = true) { voteOption(m, poll, picked, myVotes, i) },
            ) {
                // matchParentSize sizes the bar layer to the option row after the row is measured,
                // so the bar never changes the row's height.
                Box(Modifier.matchParentSize()) {
                    Box(Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.coerceAtLeast(0.0001f))
                        .background(onBubble.copy(alpha = if (picked) 0.28f else 0.14f)),
                    )
                }
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (picked) Icon(Ic.check, null, Modifier.size(16.dp).padding(end = 4.dp), onBubble)
                    Text(option, style = T.body, color = onBubble, modifier = Modifier.weight(1f))
                    if (myVotes.isNotEmpty()) {
                        // This uses the animated fraction, so the number counts up with the bar
                        // and is truncated. For example, 1 of 3 shows 33%.
                        Text("${(fraction * 100).toInt()}%", style = T.small.copy(fontWeight = FontWeight(800)), color = onBubble)
                    }
                }
            }
        }
        // This is the voter count, matching the denominator of the percentages.
        Text(
            if (total == 1) "1 vote" else "$total votes",
            style = T.tiny,
            color = onBubble.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
