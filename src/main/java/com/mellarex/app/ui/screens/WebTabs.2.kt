/*
 * Draws one tappable invite card as an item of a lazy list, coloured from the given Palette.
 * Tapping the card passes the context and the user state to shareInvite, and the trailing icon
 * copies "@username" to the system clipboard and confirms with a Repo toast.
 */
package com.mellarex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press

// Invite card on the contacts tab: a share row with a copy action for the current user's username.
@Composable
private fun LazyItemScope.InviteCard(p: Palette, ctx: Context, me: State<User?>) {
    // With p.ink the colours invert: the foreground takes the palette background and sits on a
    // solid text-coloured fill; otherwise the text is white on the accent brush.
    val fg = if (p.ink) p.bg else Color.White
    val brush: Brush = if (p.ink) SolidColor(p.text) else p.accentBrush
    // The first padding is an outer margin applied before clipping, while the last padding insets
    // the content inside the clipped, pressable area.
    Row(
        modifier = Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(brush)
            .press(scale = 0.97f, onClick = { shareInvite(ctx, me) }).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile uses the foreground colour at 18% alpha, so it contrasts with either fill.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(fg.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
            Icon(Ic.invite, null, Modifier.size(22.dp), fg)
        }
        // weight(1f) lets the text take the remaining width, keeping the copy icon at the row's
        // end.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text("Invite friends to Veep", color = fg, style = T.bodyB.copy(fontWeight = FontWeight(800)))
            Text("Share your username @${me.value?.username}", color = fg.copy(alpha = 0.85f), style = T.small)
        }
        // The copy icon has its own press handler and copies the same "@username" text shown
        // above, under the clip label "username".
        Icon(Ic.copy, "Copy", Modifier.size(22.dp).press(onClick = {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("username", "@${me.value?.username}"))
            Repo.toast("Username copied")
        }), fg)
    }
}
