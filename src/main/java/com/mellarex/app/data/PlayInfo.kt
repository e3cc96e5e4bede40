/*
 * Serializable record of an on flag and SKU strings; missing fields decode as false and empty.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayInfo(
    val on: Boolean = false,
    val skus: List<String> = emptyList(),
)
