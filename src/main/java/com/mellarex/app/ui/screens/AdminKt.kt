package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.data.UsersResp
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import kotlinx.coroutines.CoroutineScope

/**
 * State arrives as MutableState holders rather than values so the chips and adminScreenList can
 * write selections, queries and results back to the caller.
 */
@Composable
private fun ColumnScope.adminScreenBody(
    scope: CoroutineScope,
    palette: Palette,
    selectedTab: MutableState<String>,
    reports: MutableState<ReportsResp?>,
    stats: MutableState<AdminStats?>,
    users: MutableState<UsersResp?>,
    userQuery: MutableState<String>,
    groups: MutableState<List<AdminGroupRow>?>,
    groupQuery: MutableState<String>,
    detailId: MutableState<Long?>,
    groupDetail: MutableState<AdminGroupRow?>,
    actionError: MutableState<String?>,
) {
    TopBar("Admin panel")
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tabs are keyed by plain strings; a chip shows as selected only when selectedTab holds
        // exactly its key, so each key must be spelled the same in both places.
        Chip("Overview", selectedTab.value == "overview") { selectedTab.value = "overview" }
        Chip("People", selectedTab.value == "people") { selectedTab.value = "people" }
        Chip("Groups", selectedTab.value == "groups") { selectedTab.value = "groups" }
        // Falls back to 0 both before reports load (null) and when the list is empty, so the chip
        // then reads just "Reports" with no count suffix.
        val reportCount: Int = reports.value?.reports?.size ?: 0
        Chip(
            "Reports" + (if (reportCount > 0) " · " + reportCount else ""),
            selectedTab.value == "reports",
        ) { selectedTab.value = "reports" }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        adminScreenList(
            selectedTab,
            stats,
            users,
            scope,
            reports,
            userQuery,
            groups,
            groupQuery,
            detailId,
            groupDetail,
            actionError,
            palette,
        )
    }
}

private fun LazyListScope.groupDetailItem(gd: AdminGroupRow, palette: Palette) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(gd.name, gd.hue, gd.avatar, 88.dp)
            Text(
                gd.name,
                modifier = Modifier.padding(top = 10.dp),
                color = palette.text,
                style = T.title.copy(fontSize = 22.sp),
            )
            // The private marker is appended only for private groups; public ones end after the
            // created time.
            Text(
                "${gd.members} members · created ${ago(gd.createdAt)}" + if (gd.isPrivate) " · private" else "",
                color = palette.muted,
                style = T.small,
            )
            // A blank or whitespace-only about text is skipped entirely, leaving no empty gap
            // under the header.
            if (gd.about.isNotBlank()) {
                Text(
                    gd.about,
                    modifier = Modifier.padding(top = 6.dp),
                    color = palette.text,
                    style = T.body,
                )
            }
        }
    }
}

/**
 * Both rows sit in one list item, so the four stats scroll as a single block.
 */
private fun LazyListScope.overviewStats(st: AdminStats) {
    item {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split each row in half, giving a 2×2 grid.
            Stat("Accounts", st.stats.users, Modifier.weight(1f))
            Stat("Online", st.online, Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Messages", st.stats.messages, Modifier.weight(1f))
            Stat("Groups", st.stats.groups, Modifier.weight(1f))
        }
    }
}
