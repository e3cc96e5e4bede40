/*
 * Serializable admin view of one user; only user is required, and any missing field decodes to an
 * empty or zero default.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable data class AdminUserInfo(
    val user: User,
    val joined: String = "",
    val lastSeen: String = "",
    val online: Boolean = false,
    val messages: Long = 0,
    val groups: List<AdminGroupRow> = emptyList(),
    val reports: Int = 0,
    val premium: String = "",
)
