package com.mellarex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import dev.chrisbanes.haze.hazeEffect
import kotlinx.coroutines.delay

/* The kit pieces that read Repo, Nav or Api: the top bar, toasts, avatars and copying. */

/** A screen's top bar: back (Nav.pop unless [onBack] says otherwise), title, [subtitle] and [actions]. */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = { Nav.pop() },
    subtitle: String? = null,
    onTitle: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val t = p
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().heightIn(min = 56.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconBtn(Ic.back, onBack, size = 42.dp, bg = Color.Transparent, contentDescription = "Back")
        else Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f).then(if (onTitle != null) Modifier.press(scale = 1f, onClick = onTitle) else Modifier).padding(horizontal = 6.dp)) {
            Text(title, color = t.text, style = T.h3, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = t.muted, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Shows Repo's toasts one at a time at the top, each for its own time; a tap runs its action. */
@Composable
fun Toasts() {
    val t = p
    val queue = remember { mutableStateListOf<com.mellarex.app.data.Toast>() }
    LaunchedEffect(Unit) { Repo.toasts.collect(ToastCollector(queue)) }
    var removed by remember { mutableStateOf(0) }
    val head = queue.firstOrNull()
    LaunchedEffect(head, removed) {
        if (head != null) {
            delay(head.ms)
            queue.remove(head)
            removed++
        }
    }
    val glass = localGlass.current
    Box(Modifier.fillMaxSize().statusBarsPadding().padding(14.dp), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(head != null, enter = slideInVertically { -it } + fadeIn(), exit = slideOutVertically { -it } + fadeOut()) {
            val shown = remember(head) { head } ?: return@AnimatedVisibility
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .then(if (glass != null) Modifier.hazeEffect(glass) else Modifier)
                    .background(t.floating)
                    .border(1.dp, t.glassLine, RoundedCornerShape(20.dp))
                    .press(scale = 0.98f) { queue.remove(shown); removed++; shown.onTap?.invoke() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    shown.title?.let { Text(it, color = t.text, style = T.bodyB, maxLines = 1) }
                    Text(shown.msg, color = t.text, style = T.small)
                }
                shown.action?.let { Text(it, Modifier.padding(start = 12.dp), color = t.accent, style = T.bodyB) }
            }
        }
    }
}

/** Copies [text] to the clipboard and says so with [toast]. */
fun copyText(text: String, toast: String) {
    val cm = Repo.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
    Repo.toast(toast)
}

/**
 * A round picture: the uploaded [url] (a file id) when there is one, else [label] or the initials
 * on the [hue] colour.
 */
@Composable
fun Avatar(name: String, hue: Int, url: String?, size: Dp, modifier: Modifier = Modifier, label: ImageVector? = null) {
    val t = p
    Box(modifier.size(size).clip(CircleShape).background(hueColor(hue, t.dark)), contentAlignment = Alignment.Center) {
        if (!url.isNullOrEmpty()) AsyncImage(Api.fileUrl(url), name, Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        else if (label != null) Icon(label, null, Modifier.size(size * 0.45f), tint = Color.White)
        else Text(initials(name), color = Color.White, fontSize = (size.value * 0.38f).sp, style = T.bodyB, textAlign = TextAlign.Center)
    }
}

private fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }

/**
 * A person's avatar; a green dot when [online], and a story ring: 1 for unseen stories, 2 for
 * seen ones, 0 for none.
 */
@Composable
fun UserAvatar(user: User?, size: Dp, modifier: Modifier = Modifier, online: Boolean = false, ring: Int = 0) {
    val t = p
    Box(modifier.size(size)) {
        val inset = if (ring > 0) size * 0.08f else 0.dp
        if (ring > 0) Box(Modifier.fillMaxSize().border(2.dp, if (ring == 1) t.accent else t.line, CircleShape))
        Avatar(user?.name ?: "", user?.hue ?: 0, user?.avatar ?: "", size - inset * 2, Modifier.padding(inset))
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size(size * 0.26f).clip(CircleShape).background(t.bg).padding(size * 0.04f)
                .clip(CircleShape).background(t.ok),
        )
    }
}

/** A group's avatar, the group icon standing in for a photo. */
@Composable
fun GroupAvatar(g: Group?, size: Dp, modifier: Modifier = Modifier) {
    Avatar(g?.name ?: "", g?.hue ?: 0, g?.avatar ?: "", size, modifier, label = Ic.group)
}

/** The avatar of a chat: the group's for a group id, the person's otherwise. */
@Composable
fun ChatAvatar(id: String, size: Dp, modifier: Modifier = Modifier) {
    val groups by Repo.groups.collectAsState()
    val users by Repo.users.collectAsState()
    val g = groups[id]
    if (g != null) GroupAvatar(g, size, modifier) else UserAvatar(users[id], size, modifier)
}

/** A person in a list: avatar, name with the verified tick, [subtitle] (their @username by default). */
@Composable
fun UserRow(user: User, subtitle: String? = null, trailing: @Composable RowScope.() -> Unit = {}, onClick: () -> Unit) {
    val t = p
    Row(
        Modifier.fillMaxWidth().press(scale = 0.98f, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(user, 46.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.name, Modifier.weight(1f, fill = false), color = t.text, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (user.verified) { Spacer(Modifier.width(4.dp)); Verified(15.dp) }
            }
            Text(subtitle ?: "@${user.username}", color = t.muted, style = T.small, maxLines = 1)
        }
        trailing()
    }
}
