package com.mellarex.app.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.duration
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import java.util.Random

@Composable
private fun VoiceContent(message: Message, mine: Boolean) {
    val p = p
    val ps by VoicePlayer.state.collectAsState()
    // True whenever this message is the one loaded in the player, including while paused.
    // ps.playing tells playing from paused.
    val playing = ps.id == message.id
    val ink = if (mine) p.accentInk else p.text

    // Smooth-out the waveform fill (interpolate quickly)
    val pos = animateFloatAsState(
        if (playing) ps.pos else 0f,
        animationSpec = Motion.quick(), label = "vp"
    ).value

    // Pre-generate a stable pseudo-random bar shape from the message id
    val bars = remember(message.id) {
        // Seeding with the id's hash makes the same message always get the same bar shape, even
        // after it leaves and re-enters composition.
        val rnd = Random(message.id.hashCode())
        // Heights fall in 0.25..1.0 of the row height, so no bar collapses to nothing.
        List(28) { rnd.nextFloat() * 0.75f + 0.25f }
    }

    Row(
        Modifier.padding(start = 8.dp, end = 12.dp, top = 8.dp).width(240.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Play / stop
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(if (mine) p.accentInk.copy(.18f) else p.accent)
                .press(
                    scale = .85f,
                    haptic = true,
                    onClick = remember(message) { { if (!message.pending) VoicePlayer.toggle(message) } }
                ),
            contentAlignment = Alignment.Center
        ) {
            // A pending message that has failed shows the Play icon instead, but its tap is still
            // ignored because it is pending.
            if (message.pending && !message.failed) {
                Spinner(p.accentInk, 22.dp)
            } else {
                // Shows Pause only while this message is loaded and actually playing. The Play
                // icon is shifted 2 px right.
                Crossfade(playing && ps.playing, label = "pp") { isPlay ->
                    Icon(
                        if (isPlay) Ic.pause else Ic.play,
                        null,
                        Modifier.size(20.dp).graphicsLayer { if (!isPlay) translationX = 2f },
                        tint = if (mine) p.accentInk else p.text
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Waveform
            Row(
                Modifier.fillMaxWidth().height(28.dp).press(scale = 1f) { },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                bars.forEachIndexed { i, h ->
                    val filled = (i.toFloat() / bars.size) < pos
                    Box(
                        Modifier.weight(1f).fillMaxHeight(h).clip(RoundedCornerShape(2.dp))
                            .background(if (filled) ink else ink.copy(.32f))
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val dur = message.duration
                // While loaded, this shows the elapsed part (dur 30 at pos 0.4 shows 12) from the
                // unanimated position. Otherwise it shows the full length.
                Text(
                    duration(if (playing) (dur * ps.pos) else dur),
                    color = ink.copy(.75f), style = T.tiny
                )
                // Playback speed chip — shown for the message that is loaded in the player
                if (playing) {
                    // Normal speed reads "1×" rather than "1.0×". Other speeds print as the float,
                    // such as "1.5×".
                    Text(
                        "  ${if (ps.speed == 1f) "1" else ps.speed}×",
                        color = ink, style = T.tiny.copy(fontWeight = FontWeight(800)),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .press(onClick = { VoicePlayer.speed() })
                            .padding(horizontal = 4.dp)
                    )
                }
            }
        }
    }
}
