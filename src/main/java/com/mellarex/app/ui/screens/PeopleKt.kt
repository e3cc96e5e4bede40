package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NewGroupScreen() {
  PeoplePicker("New group", emptySet(), "Create group", multiSelect = true) { name, ids ->
    val cid = Repo.createGroup(name, ids)
    Nav.replace(Route.Chat(cid))
  }
}

/**
 * Encodes [text] as a square QR code bitmap of [size] pixels, dark modules on white.
 */
fun qr(text: String, size: Int = 600): Bitmap {
  // Keeps a one-module quiet zone so the code fills more of the bitmap.
  val hints = mapOf(EncodeHintType.MARGIN to 1)
  val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
  val px = IntArray(size * size)
  // BitMatrix is indexed [x, y], so i % size is the column and i / size the row; with size 600, i
  // = 601 maps to x = 1, y = 1.
  for (i in px.indices) px[i] = if (m[i % size, i / size]) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
  return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
}

@Composable
private fun PeoplePicker(
  title: String,
  exclude: Set<String>,
  confirmText: String,
  multiSelect: Boolean,
  onDone: suspend (name: String, ids: List<String>) -> Unit,
) {
  val p = com.mellarex.app.ui.p
  val chats by Repo.chats.collectAsState()
  val users by Repo.users.collectAsState()
  var query by remember { mutableStateOf("") }
  var discovered by remember { mutableStateOf(listOf<User>()) }
  val selected = remember { mutableStateListOf<String>() }
  var groupName by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  // Debounced server search once the query has at least two characters.
  LaunchedEffect(query) {
    // Below two trimmed characters, old results are cleared so browse mode never shows stale hits.
    if (query.trim().length < 2) { discovered = emptyList(); return@LaunchedEffect }
    // Each keystroke restarts this effect and cancels the pending one, so only a query left
    // unchanged for 260 ms reaches Api.search.
    delay(260)
    // A failed search becomes an empty list, which shows the "No one found" message.
    val found = runCatching { Api.search(query.trim()) }.getOrElse { emptyList() }
    discovered = found
    // Merge the results into the user table.
    Repo.users.value = Repo.users.value + discovered.associateBy { it.id }
  }

  // Chats without a peer add nothing here; self and excluded ids are dropped before lookup.
  val recentIds = chats.values.mapNotNull { it.peer?.id }.filter { it != Repo.myId && it !in exclude }
  // Peers missing from the user table are silently skipped.
  val browse = recentIds.mapNotNull { users[it] }
  val searching = query.trim().length >= 2
  // Search results need their own self and exclude filter; browse is already filtered through
  // recentIds.
  val source: List<User> = if (searching) discovered.filter { it.id !in exclude && it.id != Repo.myId } else browse

  Screen {
    TopBar(title)
    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      if (multiSelect) {
        OutlinedTextField(
          value = groupName,
          onValueChange = { groupName = it.take(60) },
          singleLine = true,
          placeholder = { Text("Group name", color = p.muted) },
          modifier = Modifier.fillMaxWidth(),
        )
      }
      OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        singleLine = true,
        placeholder = { Text("Search by name or id", color = p.muted) },
        modifier = Modifier.fillMaxWidth(),
      )
    }
    // weight(1f) lets the list take the space left under the fields, so it scrolls instead of
    // pushing the screen taller.
    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(12.dp)) {
      item {
        Text(
          if (searching) "Results" else "People",
          modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
          style = MaterialTheme.typography.labelSmall,
          color = p.muted,
        )
      }
      when {
        !searching && browse.isEmpty() -> item {
          Text(
            "Start typing to find people, or scan a QR.",
            modifier = Modifier.padding(24.dp),
            color = p.muted,
          )
        }
        searching && source.isEmpty() -> item {
          Text(
            "No one found. Try a handle or the id from their profile.",
            modifier = Modifier.padding(14.dp),
            color = p.muted,
          )
        }
        else -> items(source, key = { it.id }) { u ->
          UserRow(
            user = u,
            trailing = {
              if (multiSelect) {
                val on = u.id in selected
                Box(
                  Modifier.size(22.dp).clip(CircleShape)
                    .background(if (on) p.text else p.bg)
                    .border(1.dp, if (on) p.text else p.line, CircleShape)
                    .clickable { if (on) selected.remove(u.id) else selected.add(u.id) },
                  contentAlignment = Alignment.Center,
                ) { if (on) Text("✓", color = p.accentInk) }
              }
            },
            onClick = {
              if (multiSelect) {
                // Row taps toggle selection the same way the circle does.
                if (u.id in selected) selected.remove(u.id) else selected.add(u.id)
              } else scope.launch { onDone("", listOf(u.id)) }
            },
          )
        }
      }
      if (multiSelect) {
        item {
          Row(Modifier.fillMaxWidth().padding(12.dp)) {
            Button(
              shape = RoundedCornerShape(24.dp),
              modifier = Modifier.fillMaxWidth().height(48.dp).alpha(if (groupName.isBlank() || busy) 0.5f else 1f),
              enabled = groupName.isNotBlank() && !busy,
              onClick = {
                busy = true
                scope.launch { onDone(groupName, selected.toList()); busy = false }
              },
              colors = ButtonDefaults.buttonColors(containerColor = p.text, contentColor = p.accentInk),
            ) { Text(confirmText) }
          }
        }
      }
    }
  }
}
