/*
 * Invite summary where every field except id has a default, so sparse JSON still decodes.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreview(
    val id: String,
    val name: String = "",
    val about: String = "",
    val avatar: String = "",
    val hue: Int = 0,
    val members: Int = 0,
    val joined: Boolean = false
)
