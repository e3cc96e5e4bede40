package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Api

private class SignupsToggleAction(
    private val on: Boolean,
    private val stats: MutableState<Any?>,
    private val daily: MutableState<Any?>,
    private val reports: MutableState<Any?>,
) : suspend () -> Unit {
    override suspend fun invoke() = run {
        // A failed settings call is swallowed and the reload still runs, so stats show server
        // state.
        runCatching { Api.adminSettings("signupsOff" to on) }
        load(stats, daily, reports)
    }
}
