/*
 * Holds one chat message as a serializable record in which id, from and to are required and every
 * later field has a default.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats the defaulted properties as optional, so input without those
 * keys still decodes with the default values, while input lacking id, from or to fails to decode.
 */
@Serializable
data class Message(
    val id: String,
    val from: String,
    val to: String,
    val group: Boolean = false,
    val deleted: Boolean = false,
    val kind: String = "text",
    val text: String = "",
    val file: FileRef? = null,
    val createdAt: String = "",
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val replyTo: ReplyRef? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val reactedAt: Map<String, String> = emptyMap(),
    val editedAt: String? = null,
    val duration: Double = 0.0,
    val mentions: List<String> = emptyList(),
    val poll: Poll? = null,
    val expiresAt: String? = null,
    val enc: EncInfo? = null,
    val story: String? = null,
    val call: CallInfo? = null,
    val secret: Boolean = false,
    val shared: SharedDoc? = null,
    val cid: String = "",
    val pending: Boolean = false,
    val failed: Boolean = false,
    val prep: Int = -1,
)
