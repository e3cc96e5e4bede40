/*
 * Holds one group row decoded by kotlinx.serialization; defaults make every field but id optional
 * in the input.
 */
package com.mellarex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The input key private is read into isPrivate.
 */
@Serializable
data class AdminGroupRow(
    val id: String,
    val name: String = "",
    val about: String = "",
    val avatar: String? = null,
    val hue: Int = 0,
    val members: Int = 0,
    val owner: User? = null,
    @SerialName("private") val isPrivate: Boolean = false,
    val createdAt: String = "",
    val role: String = "",
)
