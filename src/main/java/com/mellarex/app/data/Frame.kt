package com.mellarex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The single tagged-union frame of the wire protocol. Not every field is used by
 * every frame, so all fields except the type tag [t] are optional.
 */
@Serializable
data class Frame(
    val t: String,
    val secret: Boolean? = null,
    val at: String? = null,
    val hidden: Boolean? = null,
    val cid: String? = null,
    val to: String? = null,
    val from: String? = null,
    val peer: String? = null,
    val kind: String? = null,
    val text: String? = null,
    val file: FileRef? = null,
    val msg: Message? = null,
    val ids: List<String>? = null,
    val id: String? = null,
    val online: Boolean? = null,
    val lastSeen: String? = null,
    val action: String? = null,
    val callId: String? = null,
    val video: Boolean? = null,
    val data: JsonElement? = null,
    val error: String? = null,
    val group: String? = null,
    val g: Group? = null,
    val emoji: String? = null,
    val poll: Poll? = null,
    val options: List<Int>? = null,
    val replyTo: String? = null,
    val enc: EncInfo? = null,
    val duration: Double? = null,
)
