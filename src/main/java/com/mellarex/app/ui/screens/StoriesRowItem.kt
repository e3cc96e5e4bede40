/*
 * Draws the item at index i as a tappable column: an avatar with the owner's first name under it.
 * Index i picks an owner key from items. The user is looked up in usersDelegate first, then in the
 * people map of stDelegate, and the owner's stories come from byOwner. Whether any story is unseen
 * picks both the avatar ring style and the name colour. A tap runs an OpenStoriesAction built from
 * byOwner, owners and the key.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.StoriesResp
import com.mellarex.app.data.Story
import com.mellarex.app.data.User
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

class StoriesRowItem(private val items: List<String>, private val byOwner: Map<String, List<Story>>, private val owners: List<String>, private val usersDelegate: State<Map<String, User>>, private val stDelegate: State<StoriesResp>, private val palette: Palette) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        val u = usersDelegate.value[s] ?: stDelegate.value.people[s]
        // Each key in items must have an entry in byOwner, or !! throws here.
        val stories = byOwner[s]!!
        val anyUnseen = stories.any { !(it.seen) }
        // Keyed on byOwner, owners and s, so the same action is reused across recompositions until
        // one of them changes.
        val onClick = remember(byOwner, owners, s) { OpenStoriesAction(byOwner, owners, s) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top, modifier = Modifier.width(68.dp).press(scale = 0.9f, onClick = onClick)) {
                            // Ring style 1 marks an owner with unseen stories, 2 one whose stories are all seen
                            UserAvatar(u, 64.dp, ring = if (anyUnseen) 1 else 2)
                            // Shows only the first word, so "Ana Lopez" becomes "Ana"; a name with
                            // no space stays whole, and a null user gives empty text.
                            Text(text = (u?.name ?: "").substringBefore(' '), color = if (anyUnseen) palette.text else palette.muted, style = T.tiny, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                        }
    }
}
