/*
 * Draws one contacts-list entry: a 76dp tappable column holding the user's avatar inside a
 * translucent circular accent ring, with their first name below. Each call reads items at the
 * given index, so that index must be in range for the captured list. Tapping shrinks the entry
 * through press and runs an OpenChatAction for that user.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mellarex.app.data.User
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

class WebContactsItemContent(
    private val items: List<User>,
    private val palette: Palette
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]
        // remember(u) keeps the same OpenChatAction across recompositions until the user at this
        // index changes.
        Column(
            modifier = Modifier
                .width(76.dp)
                .press(scale = 0.9f, onClick = remember(u) { OpenChatAction(u) }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 76dp ring minus 3dp padding on each side leaves exactly the 70dp the avatar is
            // given.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(palette.accentBrush, CircleShape, 0.35f)
                    .padding(3.dp),
                contentAlignment = Alignment.Center
            ) {
                UserAvatar(
                    u,
                    size = 70.dp,
                )
            }
            // Only the text before the first space is shown; a name with no space is shown whole.
            val f = u.name.substringBefore(' ')
            Text(
                text = f,
                style = T.small.copy(
                    fontWeight = FontWeight.W700
                ),
                color = palette.text,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
