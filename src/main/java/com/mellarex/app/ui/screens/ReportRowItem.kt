/*
 * Draws one report row in a lazy list, showing the reason, who was reported and by whom, when, an
 * optional quoted snippet and action buttons. The caller builds it once with the report list and
 * the response that holds the people map. Compose then calls invoke for each index. Each button
 * gets the invoke function of an action object. That object is built from the coroutine scope, the
 * report and the shared stats, daily and reports state holders.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.Report
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import kotlinx.coroutines.CoroutineScope

// Lazy-list item for one open report, with its moderation actions.
internal class ReportRowItem(
    private val items: List<Report>, private val resp: ReportsResp?,
    private val palette: Palette, private val coroutineScope: CoroutineScope,
    private val stats: MutableState<AdminStats?>, private val daily: MutableState<AdminDaily?>,
    private val reports: MutableState<ReportsResp?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be inside items, or this throws.
        val rep = items[i]
        // Look up the reported user and the reporter in the people map;
        // the text below falls back to the raw target when it is missing.
        val target = resp!!.people[rep.target]
        val reporter = resp.people[rep.reporter]
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
            .fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(palette.card).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment =
                Alignment.Start) {
            Text(rep.reason, color = palette.text,
                style = T.bodyB)
            // With no target entry and a known reporter, this reads "<target> (@) · reported by
            // <name> · <time>"; with no reporter entry it says "someone".
            Text("${target?.name ?: rep.target} (@${
                target?.username ?: ""
            }) · reported by ${reporter?.name ?: "someone"} · " +
                    shortTime(ts(rep.createdAt)), color = palette.muted,
                style = T.small)
            // A snippet that is empty or only whitespace adds no quote line.
            if (rep.snippet.isNotBlank()) {
                Text("“${rep.snippet}”",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = palette.text, style = T.body)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Btn("Dismiss",
                    remember(coroutineScope, rep) {
                        DismissReportAction(coroutineScope, rep, stats, daily,
                            reports)::invoke
                    }, primary = false)
                // Offered only when the report points at a message, meaning its messageId is not
                // blank.
                if (rep.messageId.isNotBlank()) {
                    Btn("Delete message",
                        remember(coroutineScope, rep) {
                            ResolveReportAction(coroutineScope, rep, stats,
                                daily, reports)::invoke
                        }, primary = false, danger = true)
                }
                Btn("Suspend",
                    remember(coroutineScope, rep) {
                        BanAndResolveAction(coroutineScope, rep, stats,
                            daily, reports)::invoke
                    }, danger = true)
            }
        }
    }
}
