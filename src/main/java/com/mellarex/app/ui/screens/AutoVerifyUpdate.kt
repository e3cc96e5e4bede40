/*
 * Holds the new auto-verify value and the three admin screen states, and on invoke sends the
 * setting and then reloads those states; the caller supplies the coroutine.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.Api
import com.mellarex.app.data.Report
import com.mellarex.app.data.ReportsResp

/** Push the auto-verify flag, then reload. */
internal class AutoVerifyUpdate(
    private val on: Boolean,
    private val statsState: MutableState<AdminStats?>,
    private val dailyState: MutableState<AdminDaily?>,
    private val reportsState: MutableState<ReportsResp?>,
) {
    suspend operator fun invoke() {
        // A failed call is swallowed, so the reload still runs.
        runCatching { Api.adminSettings("autoVerify" to on) }
        loadAdminScreen(statsState, dailyState, reportsState)
    }
}
