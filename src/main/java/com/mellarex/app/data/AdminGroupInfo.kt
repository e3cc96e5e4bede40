/*
 * Serializable group row with its members, empty by default, and messages, which default to null
 * rather than empty.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminGroupInfo(
    val group: AdminGroupRow,
    val members: List<AdminMember> = emptyList(),
    val messages: List<Message>? = null,
)
