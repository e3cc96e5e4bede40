/*
 * Describes one story as a serializable value, with defaults covering any fields the input leaves
 * out.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, owner or file, because only those three fields lack defaults.
 */
@Serializable
data class Story(
    val id: String,
    val owner: String,
    val kind: String = "image",
    val file: FileRef,
    val caption: String = "",
    val music: StoryMusic? = null,
    val createdAt: String = "",
    val expiresAt: String = "",
    val seen: Boolean = false,
    val views: Int = 0,
    val viewers: List<String> = emptyList(),
    val reactions: List<StoryReaction> = emptyList(),
)
