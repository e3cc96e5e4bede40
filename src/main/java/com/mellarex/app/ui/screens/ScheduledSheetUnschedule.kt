package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Api
import com.mellarex.app.data.Scheduled

// Drop a scheduled message: cancel server-side, then remove it from the
// local list only if the server cancel succeeded.
internal suspend fun unscheduleAndRemove(s: Scheduled, sched: MutableState<List<Scheduled>?>) {
    if (runCatching { Api.unschedule(s.id) }.isFailure) return
    // The !! assumes the list is loaded; local removal happens only after the server cancel succeeded.
    sched.value = sched.value!!.filterNot { it.id == s.id }
}
