/*
 * Admin view of one member for serialization; every field except id has a default, so payloads
 * that leave fields out still decode.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminMember(
    val id: String, val name: String="", val username: String="",
    val avatar: String? = null, val hue: Int = 0,
    val verified: Boolean = false, val role: String = "member", val banned: Boolean = false,
)
