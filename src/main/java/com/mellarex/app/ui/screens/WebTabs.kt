/*
 * Builds a user's profile header from a User, reading the palette once and letting its flags
 * (prism, w2, ink) pick borders, ring opacity and title style. Both the Edit pill and the avatar
 * push Route.EditProfile, so either opens the editor. The avatar scales from 0.8 to 1 once when
 * the header first composes. Pressing the handle copies it.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.copyText
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// Profile header: back and edit actions, the animated avatar, the name with its
// verified mark, the handle that copies on press, and the bio.
@Composable
fun ProfileHero(u: User, onBack: (() -> Unit)? = null) {
  // Every colour and style flag below comes from this single read of the palette.
  val pal = p
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
    // nav row: back (when given), flex space, Edit pill
    Row(
      Modifier.fillMaxWidth().statusBarsPadding()
        .padding(horizontal = if (onBack != null) 12.dp else 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The row's horizontal padding drops from 16dp to 12dp when the back button is shown.
      if (onBack != null) IconBtn(Ic.back, onBack, contentDescription = "Back")
      // The weighted spacer pushes the Edit pill to the right edge whether or not the back button
      // is present.
      Spacer(Modifier.weight(1f))
      // prism or w2 is checked first, so it wins over ink: those themes get a glassLine border,
      // ink gets none, and every other theme gets a line border.
      val pillBorder = if (pal.prism || pal.w2) {
        Modifier.border(1.dp, pal.glassLine, RoundedCornerShape(50))
      } else if (pal.ink) {
        Modifier
      } else {
        Modifier.border(1.dp, pal.line, RoundedCornerShape(50))
      }
      // The modifiers clip before the background, so the card fill is rounded. press sits outside
      // the padding, so the press area covers the whole padded pill.
      Text(
        "Edit",
        color = pal.text,
        style = T.bodyB.copy(fontWeight = FontWeight(800)),
        modifier = Modifier
          .clip(RoundedCornerShape(50))
          .background(pal.card)
          .then(pillBorder)
          .press { Nav.push(Route.EditProfile) }
          .padding(horizontal = 18.dp, vertical = 10.dp),
      )
    }
    // Hero block centered
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
      // remember keeps the Animatable across recompositions, and LaunchedEffect(Unit) starts only
      // on entering composition, so the pop plays once rather than on every recomposition.
      val pop = remember { Animatable(0.8f) }
      LaunchedEffect(Unit) { pop.animateTo(1f, Motion.pop()) }
      val heroAvatarShape = RoundedCornerShape(40.dp)
      val ringGlow = pal.accent.copy(alpha = 0.35f)
      // The scale comes before size, so the 130dp layout slot stays fixed while drawing grows. The
      // 4dp padding leaves 130 − 8 = 122dp, matching UserAvatar, so the accent brush shows as a
      // 4dp ring.
      Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.graphicsLayer {
          scaleX = pop.value
          scaleY = pop.value
        }.size(130.dp)
          .then(
            Modifier
              .shadow(16.dp, heroAvatarShape, ambientColor = Color.Transparent, spotColor = ringGlow)
              .clip(heroAvatarShape)
              .background(pal.accentBrush, alpha = if (pal.ink) 1f else 0.55f)
              .padding(4.dp)
              .press(scale = 0.95f) { Nav.push(Route.EditProfile) },
          ),
      ) { UserAvatar(u, 122.dp) }
      // ink themes use T.title for the name, and others use h2 at 26sp.
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 14.dp)) {
        Text(
          u.name,
          color = pal.text,
          style = if (pal.ink) T.title else T.h2.copy(fontSize = 26.sp),
        )
        // The 6dp gap and the badge are added only for verified users.
        if (u.verified) {
          Spacer(Modifier.width(6.dp))
          Verified(22.dp)
        }
      }
      // The press copies exactly the "@"-prefixed handle shown.
      Text(
        "@" + u.username,
        color = pal.muted,
        style = T.body,
        modifier = Modifier.press(scale = 0.95f) { copyText("@" + u.username, "Copied @" + u.username) },
      )
      // A bio that is blank or only whitespace is skipped entirely, along with its 8dp vertical
      // padding.
      if (u.bio.isNotBlank()) Text(
        u.bio,
        color = pal.text,
        style = T.body,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 30.dp, vertical = 8.dp),
      )
    }
  }
}
