package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press

/**
 * The gradient fades from half-black to transparent behind the white header text.
 */
@Composable private fun AnimatedVisibilityScope.CallHeader(u: User?, hasVideo: Boolean, statusText: String, state: CallState) = Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(.5f), Color.Transparent))).statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Box(Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(.16f)).press { Calls.minimize(true) }, contentAlignment = Alignment.Center) { Icon(Ic.minimize, "Minimise", tint = Color.White, modifier = Modifier.size(20.dp)) }
    Spacer(Modifier.weight(1f))
    // Only the first word of the name is used, so "Ana Ruiz" becomes "Ana". A name with no space
    // is used whole, and a missing user or name falls back to "them".
    val tip = u?.name?.substringBefore(' ') ?: "them"
    // The tap only shows the toast once a code exists, and does nothing while it is empty. The
    // toast stays up for 7000 ms so the longer message can be read.
    Row(Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(.12f)).press { if (state.code.isNotEmpty()) Repo.toast("Ask $tip which emoji they see. If it\u2019s the same four (${state.code}), nobody else can listen in.", duration = 7000L) }.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
      // The leading space separates the text from the lock icon. The pill shows "Encrypted" until
      // the code is known.
      Icon(Ic.lock, null, tint = Color.White.copy(.8f), modifier = Modifier.size(13.dp)); Text(if (state.code.isNotEmpty()) " ${state.code}" else " Encrypted", style = T.tiny, color = Color.White.copy(.9f))
    }
  }
  // Without video the name sits 20 dp lower. The ellipsis stands in while the user is null.
  Text(u?.name ?: "\u2026", style = T.title, color = Color.White, modifier = Modifier.padding(top = if (hasVideo) 0.dp else 20.dp))
  // Each change of statusText slides the new text in and the old one out, both upward.
  AnimatedContent(targetState = statusText, transitionSpec = { contentTransform() }, label = "st") { Text(it, style = T.small, color = Color.White.copy(.85f)) }
}

private fun AnimatedContentTransitionScope<*>.contentTransform() = (slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up) + fadeIn()).togetherWith(slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up) + fadeOut())
