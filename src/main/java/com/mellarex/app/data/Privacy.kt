package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Privacy settings for the account.
 */
@Serializable
data class Privacy(
    val lastSeen: String = "",
    val photo: String = "",
    val stories: String = "",
    val noReadReceipts: Boolean = false
)
