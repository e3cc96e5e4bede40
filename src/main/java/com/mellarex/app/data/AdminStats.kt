/*
 * Combines Stats, an online count and AdminSettings for serialization, each defaulted when absent.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminStats(val stats: Stats = Stats(), val online: Int = 0, val settings: AdminSettings = AdminSettings())
