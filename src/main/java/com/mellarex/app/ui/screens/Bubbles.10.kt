package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Message
import com.mellarex.app.data.bytes
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press
import com.mellarex.app.ui.p

@Composable
private fun FileContent(m: Message, own: Boolean) {
    val p = p
    val context = LocalContext.current
    // Messages without a file render nothing here.
    val f = m.file ?: return
    // Handed to the click handler; while true, the tile shows a spinner instead of the file icon.
    val pressed = remember { mutableStateOf<Boolean>(false) }
    val fg = if (own) p.accentInk else p.text
    var padded: Modifier = Modifier
    padded = padded.padding(start = 8.dp, top = 8.dp, end = 14.dp)
    // Padding comes first, so the 200dp minimum applies inside it: the row is at least 200 + 8 +
    // 14 = 222dp wide.
    val m2 = padded.widthIn(min = 200.dp)
    val pm = m2.press(onClick = { onFileClick(m, pressed, context, f) })
    Row(modifier = pm, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val tileColor: Color
        val tileAlpha: Float
        if (own) {
            tileColor = p.accentInk
            tileAlpha = 0.18f
        } else {
            tileColor = p.accent
            tileAlpha = 0.14f
        }
        var tile = Modifier.size(44.dp)
        var clipped = tile.clip(RoundedCornerShape(14.dp))
        val tileModifier = clipped.background(tileColor.copy(alpha = tileAlpha))
        Box(modifier = tileModifier, contentAlignment = Alignment.Center) {
            // Spinner while busy, or while the message is still being sent
            if (pressed.value || m.pending && !m.failed) {
                val spinnerColor = if (own) p.accentInk else p.accent
                Spinner(color = spinnerColor, size = 22.dp)
            } else {
                Icon(imageVector = Ic.file, contentDescription = null, tint = if (own) p.accentInk else p.accent, modifier = Modifier.size(22.dp))
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // With fill = false the column takes only what its text needs, up to the space left, so
        // long names wrap and ellipsize.
        Column(modifier = Modifier.weight(fill = false, weight = 1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = f.name.ifBlank { "File" },
                color = fg,
                style = T.bodyB,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = bytes(f.size) + " · " + f.name.substringAfterLast('.', "file").uppercase(),
                color = fg.copy(alpha = 0.7f),
                style = T.tiny
            )
        }
    }
}
