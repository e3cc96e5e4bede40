/*
 * Describes one user's profile, privacy settings, key fields and account status as a data class
 * that kotlinx.serialization can encode and decode.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it, while any other missing field takes its
 * empty, zero or false default, or Privacy() for privacy.
 */
@Serializable
data class User(
    val id: String,
    val username: String = "",
    val name: String = "",
    val bio: String = "",
    val hue: Int = 0,
    val birthDate: String = "",
    val avatar: String = "",
    val verified: Boolean = false,
    val banned: Boolean = false,
    val pinned: List<String> = emptyList(),
    val blocked: List<String> = emptyList(),
    val privacy: Privacy = Privacy(),
    val pubKey: String = "",
    val keyId: String = "",
    val createdAt: String = "",
    val lastSeen: String = "",
    val online: Boolean = false,
    val admin: Boolean = false,
    val premiumUntil: String = "",
    val premiumVia: String = "",
)
