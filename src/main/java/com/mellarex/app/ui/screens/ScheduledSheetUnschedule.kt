package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Api
import com.mellarex.app.data.Scheduled

// Drop a scheduled message: cancel server-side (best effort, failures are
// ignored), then remove it from the local list.
internal suspend fun unscheduleAndRemove(s: Scheduled, sched: MutableState<List<Scheduled>?>) {
    runCatching { Api.unschedule(s.id) }
    // The !! assumes the list is loaded; local removal happens even when the server cancel failed.
    sched.value = sched.value!!.filterNot { it.id == s.id }
}
