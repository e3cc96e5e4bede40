/*
 * Shows a dismissible sheet listing every user-emoji pair from a message's reactions map, with a
 * title that counts those pairs. It reads the current user from Repo as Compose state, so the rows
 * redraw when that value changes. Tapping a row first closes the sheet, then stores a destination
 * in AppState.pendingDMDest for other code to act on.
 */
package com.mellarex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

/** Lists who reacted to a message with which emoji. */
@Composable
fun ReactionsSheet(m: Message, onDismiss: () -> Unit) {
    val p = p
    val users by Repo.users.collectAsState()
    // Each reacting user name is compared with this value to pick the "you" label and the "__note"
    // destination. Both comparisons are case-sensitive, unlike the NEWSBOT check.
    val me by Repo.me.collectAsState()
    // Flatten to (user, emoji) pairs, newest first; reactions without a timestamp sort last, in map order.
    val rows = m.reactions
        .flatMap { (emo, us) -> us.map { it to emo } }
        .sortedByDescending { m.reactedAt[it.first]?.let(::ts) ?: 0L }
    // A user who reacted with two emoji yields two rows, so the title counts pairs, not people.
    // For example, one user with one emoji plus another with two emoji gives "3 reactions".
    Sheet(onDismiss, title = if (rows.size == 1) "1 reaction" else "${rows.size} reactions") {
        rows.forEach { (user, emoji) ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .press {
                        onDismiss()
                        // Tapping your own reaction routes to "__note" instead of your own name.
                        // Any other user routes by their plain name.
                        AppState.pendingDMDest = if (user == me) "__note" else user
                    }
                    .padding(vertical = 10.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                EmojiImg(emoji, 26)
                Spacer(Modifier.width(12.dp))
                // The label checks run in order: a lowercased name equal to Api.NEWSBOT wins over
                // the self check, then "you", and otherwise the name gets an @ prefix.
                Text(
                    if (user.lowercase() == Api.NEWSBOT) "a news recap"
                    else if (user == me) "you" else "@$user",
                    color = p.text, style = T.callout
                )
            }
        }
    }
}
