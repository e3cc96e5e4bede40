package com.mellarex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.InvitePreview
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.plural
import com.mellarex.app.ui.press
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.inviteSheetContent(
  link: String?,
  palette: Palette,
  canExpire: Boolean,
  scope: CoroutineScope,
  groupId: String,
  errorState: MutableState<String?>,
  context: Context,
  linkState: MutableState<String?>,
) {
  Column(
    Modifier
      .fillMaxWidth()
      .padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    val err = errorState.value
    // The error check comes first, so a set error hides any link, and a null link with no error
    // shows the spinner.
    when {
      err != null -> Empty(Ic.alert, "No invite link", err)
      link == null -> Spinner()
      else -> {
        // Keyed on link so the QR bitmap is rebuilt only when the link changes, not on every
        // recomposition.
        val bmp = remember(link) { qr(link).asImageBitmap() }
        AnimatedVisibility(
          visible = true,
          enter = scaleIn(Motion.pop(), initialScale = 0f) + fadeIn(),
        ) {
          with(this) { inviteQrImage(bmp) }
        }
        Spacer(Modifier.height(12.dp))
        Text(
          link,
          style = T.small,
          color = palette.muted,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // Keyed on context and link so the click handler keeps the same identity across
          // recompositions and copies the current link after it changes.
          val onClick = remember(context, link) { {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", link))
            Repo.toast("Link copied")
          } }
          Btn("Copy", onClick, Modifier.weight(1f), false, icon = Ic.copy)
          val onShare = remember(context, link) { { shareLink(context, link) } }
          Btn("Share", icon = Ic.share, modifier = Modifier.weight(1f), onClick = onShare)
        }
        // The option to replace the link appears only when canExpire is true.
        if (canExpire) {
          // makeNewLink writes its result into linkState, which feeds link here, so the QR and
          // buttons refresh when that value arrives.
          val onClick = remember(scope, groupId) { {
            makeNewLink(scope, groupId, linkState)
          } }
          Text(
            "Make a new link",
            style = T.bodyB,
            color = palette.danger,
            modifier = Modifier
              .padding(top = 14.dp)
              .press(onClick = onClick)
              .padding(8.dp),
          )
        }
      }
    }
  }
}

@Composable
private fun ColumnScope.joinScreenContent(
  palette: Palette,
  scope: CoroutineScope,
  token: String,
  errorState: MutableState<String?>,
  previewState: MutableState<InvitePreview?>,
  joiningState: MutableState<Boolean>,
) {
  TopBar(title = "Group invite")
  Column(
    Modifier
      .fillMaxWidth()
      .padding(30.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    val err = errorState.value
    val p = previewState.value
    // As in the invite sheet, an error outranks the preview, and a missing preview shows the
    // spinner.
    when {
      err != null -> Empty(Ic.alert, "Link not valid", err)
      p == null -> Spinner()
      else -> {
        Hero { joinHeroContent(p) }
        Text(p.name, style = T.title, color = palette.text, textAlign = TextAlign.Center)
        Text(plural(p.members, "member"), style = T.body, color = palette.muted)
        // A blank about text is left out entirely rather than shown as an empty block.
        if (p.about.isNotBlank()) {
          Text(
            p.about,
            style = T.body,
            color = palette.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp),
          )
        }
        Spacer(Modifier.height(24.dp))
        // One button serves both states: members already joined see "Open group", and joiningState
        // shows it as busy.
        Btn(
          if (p.joined) "Open group" else "Join group",
          modifier = Modifier.fillMaxWidth(),
          busy = joiningState.value,
          onClick = remember(p, scope, token) { { joinAction(p, scope, joiningState, token) } },
        )
      }
    }
  }
}
