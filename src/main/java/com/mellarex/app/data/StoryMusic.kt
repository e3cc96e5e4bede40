package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** The soundtrack of a story. */
@Serializable
data class StoryMusic(
    val title: String = "",
    val artist: String = "",
    val url: String = "",
    val page: String = "",
    val license: String = "",
    val licenseUrl: String = "",
    /** Where in the track the clip starts. */
    val start: Double = 0.0,
)
