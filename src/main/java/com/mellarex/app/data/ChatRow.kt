/*
 * Serializable chat row; every field has a default, so absent keys still decode.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRow(
    val peer: User? = null, val group: Group? = null,
    val last: Message? = null, val unread: Int = 0, val secret: Boolean = false,
)
