/*
 * Serializable report record; every field except id defaults to an empty string, so absent keys
 * decode as empty.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Report(
    val id: String,
    val reporter: String = "",
    val target: String = "",
    val messageId: String = "",
    val snippet: String = "",
    val reason: String = "",
    val status: String = "",
    val createdAt: String = "",
)
