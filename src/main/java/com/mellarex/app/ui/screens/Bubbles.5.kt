/*
 * Draws one chat text message as a column aligned by sender: a tinted outer rounded row, an inner
 * card whose corners depend on sender, and the message text run through linkify and shown as
 * selectable text. Under the bubble it places BubbleMeta and, when the message carries a reply,
 * that reply's text in a BubbleFrame. The palette read once at the start drives every colour, and
 * the own flag drives alignment, corner shape and card colour.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.duration
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.LocalPalette
import com.mellarex.app.ui.p
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import java.io.File

/**
 * Surface bubbles are two nested discs: an outer disc tinted with the sender's colour and the
 * solid inner disc holding the text.
 */
@Composable
internal fun TextBubble(
    m: Message,
    own: Boolean,
    accent: Color,
    party: Party?,
    me: Me?,
) {
    // Inside this function p names the palette and hides the imported p; its dark flag raises the
    // outer sheen alpha from 0.18 to 0.26.
    val p = LocalPalette.current
    val txtMsg = m.text
    // Own messages align End and others Start, so the bubble, meta and reply all hug the same
    // side.
    Column(horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        // Nested discs: the outer wears the sender's colour as a sheen, the solid inner disc
        // holds the text.
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(accent.copy(alpha = if (!p.dark) 0.18f else 0.26f))
                .padding(5.dp),
        ) {
            // One bottom corner shrinks to 4dp on the sender's side, bottomEnd for own and
            // bottomStart for others, while the other three stay at 16dp; own messages use card2
            // and others card.
            Box(
                Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp, topEnd = 16.dp,
                            bottomStart = if (own) 16.dp else 4.dp,
                            bottomEnd = if (own) 4.dp else 16.dp,
                        ),
                    )
                    .background(if (own) p.card2 else p.card)
                    .border(1.dp, p.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                // The text gets the palette text colour first, and the palette accent goes to
                // linkify as its second argument.
                val s = linkify(
                    buildAnnotatedString { withStyle(SpanStyle(color = p.text)) { append(txtMsg) } },
                    p.accent,
                )
                val body = s
                SelectionContainer {
                    // Overrides only the font size of T.body, setting it to 17sp.
                    Text(body, style = T.body.copy(fontSize = 17.sp))
                }
            }
        }
        // Sits outside both discs, so it follows the column alignment rather than the bubble
        // padding.
        BubbleMeta(m, party, me, own)
        // A null reply renders nothing here; otherwise the frame gets an empty list, a plain
        // Modifier and an empty map.
        m.reply?.let { r ->
            BubbleFrame(emptyList(), own, Modifier, emptyMap(), party) {
                Text(
                    r.text, color = p.muted, style = T.tiny,
                    modifier = Modifier.padding(start = 6.dp, bottom = 2.dp),
                )
            }
        }
    }
}
