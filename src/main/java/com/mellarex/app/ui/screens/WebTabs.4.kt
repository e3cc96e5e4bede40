/*
 * Renders a tappable contact row and a page title header. The contact row reads live presence from
 * Repo.presence, a state map keyed by user id, and falls back to the User's own fields when the
 * map has no entry, so the avatar dot and the status line use the same online value. Tapping the
 * row pushes the profile route, while its trailing button opens a chat. PageTitle puts a weighted
 * title beside an optional trailing slot, below the status bar inset.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.p
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.press

// ─── Contacts ────────────────────────────────────────────────────
@Composable
private fun ContactRow(user: User) {
  val p = p
  val presence by Repo.presence.collectAsState()
  // Live presence wins; with no map entry for this id yet, user.online decides.
  val on = presence[user.id]?.online ?: user.online
  androidx.compose.foundation.layout.Row(
    Modifier
      .fillMaxWidth()
      .press(scale = 0.98f, onClick = { Nav.push(Route.Profile(user.id)) })
      .padding(horizontal = 14.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    UserAvatar(user, 48.dp, online = on)
    androidx.compose.foundation.layout.Column(
      Modifier
        .weight(1f)
        .padding(horizontal = 12.dp),
    ) {
      androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets a long name shrink and ellipsize so the verified badge stays
        // visible, while a short name keeps its own width and the badge sits right after it.
        Text(
          user.name,
          color = p.text,
          style = T.bodyB.copy(fontSize = 16.5.sp, fontWeight = FontWeight.ExtraBold),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f, fill = false),
        )
        if (user.verified) {
          Spacer(Modifier.width(4.dp))
          Verified(15.dp)
        }
      }
      // Same fallback as the online value, and lastSeenText gets both so its wording matches the
      // colour chosen below.
      val last = presence[user.id]?.lastSeen ?: user.lastSeen
      Text(
        "@${user.username} · ${lastSeenText(on, last)}",
        color = if (on) p.ok else p.muted,
        style = T.small,
        maxLines = 1,
      )
    }
    // With p.dark set, card2 is used; otherwise white, at 0.8 alpha when p.prism is set.
    val bg = if (p.dark) p.card2 else Color.White.copy(alpha = if (p.prism) 0.8f else 1f)
    IconBtn(Ic.chat, { Nav.openChat(user.id) }, size = 40.dp, bg = bg, contentDescription = "Message")
  }
}

// ─── Page titles ─────────────────────────────────────────────────
@Composable
fun PageTitle(title: String, modifier: Modifier = Modifier, trailing: @Composable () -> Unit = {}) {
  val p = p
  androidx.compose.foundation.layout.Row(
    modifier
      .fillMaxWidth()
      .statusBarsPadding()
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // With p.ink set, the title uses a larger 44sp size with its own line height; otherwise it is
    // 32sp with tightened letter spacing.
    val titleStyle =
      if (p.ink) {
        T.title.copy(fontSize = 44.sp, lineHeight = 46.sp)
      } else {
        T.title.copy(fontSize = 32.sp, letterSpacing = (-1.1).sp)
      }
    // weight(1f) takes the leftover width, pushing trailing content to the row's end.
    Text(title, color = p.text, style = titleStyle, modifier = Modifier.weight(1f))
    trailing()
  }
}
