/*
 * Serializable holder for per-day statistics and an open-report count, defaulting to empty and
 * zero.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminDaily(
    val days: List<DayStat> = emptyList(),
    val openReports: Int = 0,
)
