/*
 * Serializable ad settings; absent fields decode as off, needed 3, watched 0 and hours 24.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable data class AdsInfo(
    val on: Boolean = false, val unit: String = "", val needed: Int = 3,
    val watched: Int = 0, val hours: Int = 24,
)
