/*
 * Bans the reported user, marks the report resolved and then reloads the admin screen states;
 * invoke returns at once and does the work in a coroutine launched on the given scope.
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

internal class BanAndResolveAction(
    private val scope: CoroutineScope,
    private val report: Report,
    private val statsState: MutableState<AdminStats?>,
    private val dailyState: MutableState<AdminDaily?>,
    private val reportsState: MutableState<ReportsResp?>,
) {
    operator fun invoke() {
        scope.launch {
            // If the ban throws, the report is not marked resolved, and any failure is swallowed
            // before the reload.
            runCatching {
                Api.adminUpdateUser(report.target, "banned" to true)
                Api.adminSetReport(report.id, "resolved")
            }
            loadAdminScreen(statsState, dailyState, reportsState)
        }
    }
}
