package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.T

// ── Send / Done bar ───────────────────────────────────────────────────────
@Composable
private fun SendBar(
    text: String,
    onTextChange: (String) -> Unit,
    isShare: Boolean,
    enabled: Boolean,
    doneMode: Boolean = false,
    onSend: () -> Unit,
) {
    // Done mode returns early, so text, onTextChange and isShare are ignored. With no field there,
    // no keyboard inset is applied.
    if (doneMode) {
        // Only a right-aligned "Done" button, no caption field
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.End) {
            Btn("Done", onSend, icon = Ic.check, enabled = enabled)
        }
        return
    }
    // imePadding keeps the caption field above the keyboard while it is open.
    Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.14f))
                .padding(horizontal = 18.dp, vertical = 14.dp)
        ) {
            // The placeholder sits in the same Box as the field and is drawn first, so the typed
            // text renders over it; it shows only while the caption is empty.
            if (text.isEmpty()) {
                Text("Add a caption\u2026", color = Color.White.copy(alpha = 0.6f), style = T.body)
            }
            BasicTextField(
                value = text,
                onValueChange = { onTextChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = T.body.copy(color = Color.White),
                maxLines = 3,
                cursorBrush = SolidColor(Color.White),
            )
        }
        Spacer(Modifier.width(10.dp))
        // isShare changes only the label; both labels call the same onSend.
        Btn(if (isShare) "Share" else "Send", onSend, icon = Ic.send, enabled = enabled)
    }
}
