package com.mellarex.app.data

import kotlinx.serialization.Serializable

// Per-day counts; a missing count decodes as 0.
@Serializable data class DayStat(val day: String, val users: Long = 0, val messages: Long = 0)
