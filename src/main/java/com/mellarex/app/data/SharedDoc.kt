package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Metadata of a shared document: who may edit it, until when, and its
 * revision history.
 */
@Serializable
data class SharedDoc(
    val title: String = "",
    /** Who can edit it. */
    val who: String = "admins",
    val editors: List<String> = emptyList(),
    val until: String? = null,
    val notify: Boolean = false,
    val rev: Int = 1,
    val versions: Int = 1,
    val editedBy: String? = null,
    val editedAt: String? = null,
)
