package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * A file reference. Only `id` is required; every other field defaults to an empty or zero value.
 */
@Serializable
data class FileRef(
    val id: String,
    val name: String = "",
    val type: String = "",
    val size: Long = 0,
    val thumb: String = "",
    val w: Int = 0,
    val h: Int = 0,
    val start: Double = 0.0,
    val end: Double = 0.0,
    val poster: String = "",
    val local: String = "",
    val localPoster: String = "",
)
