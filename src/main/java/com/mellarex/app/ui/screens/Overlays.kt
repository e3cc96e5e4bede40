package com.mellarex.app.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.ChatAvatar
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A photo or video from outside the chats: fetched once, shown as a picture, else played as a video. */
@Composable
fun RemoteMediaScreen(loadBytes: suspend () -> ByteArray?, name: String) {
    val ctx = LocalContext.current
    var img by remember { mutableStateOf<ImageBitmap?>(null) }
    var video by remember { mutableStateOf<File?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(loadBytes) {
        val bytes = runCatching { loadBytes() }.getOrNull()
        if (bytes == null) { failed = true; return@LaunchedEffect }
        img = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        if (img == null) video = withContext(Dispatchers.IO) { File(ctx.cacheDir, "remote-${name.hashCode()}.mp4").apply { writeBytes(bytes) } }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val shown = img
        val clip = video
        when {
            shown != null -> Image(shown, name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            clip != null -> Video(Uri.fromFile(clip).toString(), Modifier.fillMaxSize())
            failed -> Text("Couldn’t load it.", Modifier.align(Alignment.Center), style = T.body, color = Color.White)
            else -> Box(Modifier.align(Alignment.Center)) { Spinner(Color.White) }
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Ic.close, { Nav.overlay.value = null }, tint = Color.White, bg = Color.White.copy(0.14f), contentDescription = "Close")
            Text(name, Modifier.padding(horizontal = 12.dp), style = T.bodyB, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The chat list as a layer: newest first, a tap opens the chat. */
@Composable
fun ChatsOverlay() {
    val chats by Repo.chats.collectAsState()
    val t = p
    Column(Modifier.fillMaxSize().background(t.solidBg)) {
        TopBar("Chats", onBack = { Nav.overlay.value = null })
        LazyColumn(Modifier.fillMaxSize()) {
            items(chats.entries.toList(), key = { it.key }) { (id, row) ->
                Row(Modifier.fillMaxWidth().press { Nav.openChat(id) }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChatAvatar(id, 48.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(row.group?.name ?: row.peer?.name ?: Repo.nameOf(Repo.peerOf(id)), style = T.bodyB, color = t.text, maxLines = 1)
                        Text(row.last?.let { Repo.preview(it) } ?: "", style = T.small, color = t.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** Pick a person to chat with; the chat opens. [replyTo] is the message Root's caller started from (nothing sends it). */
@Composable
fun NewChatSheet(replyTo: Message?) {
    val users by Repo.users.collectAsState()
    var q by remember { mutableStateOf("") }
    val t = p
    Sheet(onDismiss = { Nav.overlay.value = null }, title = "New chat") {
        Field(q, { q = it }, "Search people", Modifier.padding(horizontal = 16.dp), leadingIcon = Ic.search)
        val found = users.values.filter { it.id != Repo.myId && (q.isBlank() || it.name.contains(q.trim(), true) || it.username.contains(q.trim(), true)) }
            .sortedBy { it.name.lowercase() }
        LazyColumn {
            items(found, key = { it.id }) { u ->
                Row(Modifier.fillMaxWidth().press { Nav.openChat(u.id) }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(u, 44.dp)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(u.name, style = T.bodyB, color = t.text)
                        Text("@${u.username}", style = T.small, color = t.muted)
                    }
                }
            }
        }
    }
}
