package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

/** Version history sheet content: a spinner while loading, else one row per version. */
@Composable
private fun ColumnScope.VersionsSheetContent(
    vs: List<DocVersion>?,
    p: Palette,
    onPickVersion: (DocVersion, DocVersion?) -> Unit,
    userById: Map<String, User>,
) {
    // A null list means the versions are still loading, so only the spinner is shown and the early
    // return skips the rows.
    if (vs == null) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Spinner(p.accent, 26.dp)
        }
        return
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(bottom = 12.dp),
    ) {
        // The list is read newest first: the entry at idx + 1 is treated as the previous version,
        // so the last entry has no older one.
        for (idx in vs.indices) {
            val v = vs[idx]
            // Diff is computed between this version and the one older (idx+1).
            val older = vs.getOrNull(idx + 1)
            // Keyed on the version number and both texts, so the word diff is recomputed only when
            // one of them changes, not on every recomposition.
            val changeCount = remember(v.n, v.text, older?.text) {
                // The oldest version has nothing to compare against and counts zero changes;
                // otherwise every diff entry whose kind is not 0 counts as one change.
                if (older == null) 0
                else wordDiff(older.text, v.text).count { (k, _) -> k != 0 }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().press(
                    onClick = { onPickVersion(v, older) },
                ).padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                // Icon for the kind of version
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(p.accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A restored version takes precedence over being the oldest, matching the
                    // title order below.
                    Icon(
                        if (v.restored > 0) Ic.undo else if (older == null) Ic.pencil else Ic.clock,
                        null,
                        Modifier.size(17.dp),
                        tint = p.accent,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        when {
                            v.restored > 0 -> "Restored version ${v.restored}"
                            older == null -> "Original"
                            else -> "$changeCount change${if (changeCount == 1) "" else "s"}"
                        },
                        style = T.bodyB,
                        color = p.text,
                    )
                    Text(
                        buildString {
                            append("Version ${v.n} · ")
                            append(shortTime(ts(v.at)))
                            append(" · ")
                            // Authors missing from userById are dropped, and names shorten to
                            // their first word; if no author resolves, the line ends with a bare
                            // separator.
                            append(
                                v.by.mapNotNull { uid ->
                                    if (uid == Repo.myId) "you"
                                    else userById[uid]?.name?.substringBefore(' ')
                                }.joinToString(", ")
                            )
                        },
                        style = T.small,
                        color = p.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Tiny avatar stack for the first few authors.
                Box(
                    Modifier
                        .height(22.dp)
                        .width((v.by.take(3).size * 14 + 8).dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Avatars step 14dp but are 22dp wide, so they overlap by 8dp. With three
                    // authors the last starts at 28dp and ends at 50dp, which equals the box width
                    // 3 * 14 + 8.
                    v.by.take(3).forEachIndexed { i, id ->
                        UserAvatar(
                            userById[id],
                            22.dp,
                            Modifier.offset(x = (i * 14).dp),
                        )
                    }
                }
            }
        }
    }
}
