/*
 * Runs its work in a coroutine on the given scope, with the report, its message and the three
 * admin screen states it refreshes all fixed at construction.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.Api
import com.mellarex.app.data.Report
import com.mellarex.app.data.ReportsResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Delete the message and resolve the report, then reload. */
internal class ResolveReportAction(
    private val scope: CoroutineScope,
    private val report: Report,
    private val statsState: MutableState<AdminStats?>,
    private val dailyState: MutableState<AdminDaily?>,
    private val reportsState: MutableState<ReportsResp?>,
) {
    operator fun invoke() {
        scope.launch {
            // Both calls share one runCatching, so if deleting the message throws, the report
            // stays open and the error is dropped before the reload.
            runCatching {
                Api.adminDeleteMessage(report.messageId)
                Api.adminSetReport(report.id, "resolved")
            }
            loadAdminScreen(statsState, dailyState, reportsState)
        }
    }
}
