package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

@Composable
private fun LazyItemScope.PeoplePickerItem(
    items: List<String>,
    index: Int,
    picked: SnapshotStateList<String>,
    p: Palette,
    users: State<Map<String, User>>,
) {
    // The index must be within items; s is the user id shown in this cell.
    val s = items[index]
    // Keyed on s, so the click handler is rebuilt only when this cell shows a different id.
    val onClick: () -> Unit = remember(s) { PeoplePickerSelect(picked, s) }
    Column(
        Modifier.width(60.dp).press(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Gets null when the id is missing from users.
            UserAvatar(users.value[s], 50.dp)
            // Close badge in the top-end corner, using text color as the fill and background color
            // as the tint.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(p.text),
                contentAlignment = Alignment.Center,
            ) { Icon(Ic.close, null, Modifier.size(12.dp), p.bg) }
        }
        val u = users.value[s]
        Text(
            u?.name?.substringBefore(' ') ?: "",
            color = p.text,
            style = T.tiny,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
