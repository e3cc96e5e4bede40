/*
 * Marks one report as dismissed on the server and then reloads the admin stats, daily and reports
 * states, inside a coroutine launched on the caller's scope so invoke does not suspend.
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

internal class DismissReportAction(
    private val scope: CoroutineScope,
    private val report: Report,
    private val statsState: MutableState<AdminStats?>,
    private val dailyState: MutableState<AdminDaily?>,
    private val reportsState: MutableState<ReportsResp?>,
) {
    operator fun invoke() {
        scope.launch {
            // A failure is ignored, so the reload runs either way.
            runCatching { Api.adminSetReport(report.id, "dismissed") }
            loadAdminScreen(statsState, dailyState, reportsState)
        }
    }
}
