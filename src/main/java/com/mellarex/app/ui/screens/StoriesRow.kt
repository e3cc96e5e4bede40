package com.mellarex.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Overlay
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

/** The stories row over the chat list: add a story, then mine and each person's, unseen first. */
@Composable
fun StoriesRow(modifier: Modifier = Modifier) {
    LaunchedEffect(Unit) { Repo.loadStories() }
    val users = Repo.users.collectAsState()
    val st = Repo.stories.collectAsState()
    val t = p
    val byOwner = st.value.stories.groupBy { it.owner }
    val owners = byOwner.keys.filter { it != Repo.myId }.sortedBy { o -> byOwner[o]!!.all { it.seen } }
    val items = listOf(Repo.myId).filter { it in byOwner } + owners
    // A photo or video for a new story goes through the editor, which posts it with its caption and music.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Nav.overlay.value = Overlay.Edit(uri, EditTarget(null, story = true))
    }
    val item = StoriesRowItem(items, byOwner, owners, users, st, t)
    LazyRow(modifier, contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "add") {
            Column(Modifier.width(68.dp).press(scale = 0.9f) {
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(t.accent.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                    Icon(Ic.camera, null, Modifier.size(26.dp), tint = t.accent)
                }
                Text("Add story", Modifier.padding(top = 6.dp), color = t.muted, style = T.tiny, maxLines = 1)
            }
        }
        items(items.size, key = StoriesRowKeyOf({ it }, items), contentType = StoriesRowContentTypeOf(StoriesRowNoContentType, items)) { i -> item(this, i) }
    }
}
