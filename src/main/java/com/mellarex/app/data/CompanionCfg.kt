/*
 * Serializable companion settings whose five string fields each fall back to a default when their
 * key is absent.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanionCfg(
    val role: String = "friend", val name: String = "", val style: String = "gentle",
    val look: String = "art", val photo: String = "",
)
