package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** An emoji reaction to a story. */
@Serializable
data class StoryReaction(
    val from: String = "",
    val emoji: String = "",
    val at: Double = 0.0,
)
