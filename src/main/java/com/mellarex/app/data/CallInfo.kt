/*
 * Serializable call details; every field has a default, so an empty JSON object decodes.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * An empty object yields video false, status "ended", secs 0.
 */
@Serializable
data class CallInfo(val video: Boolean = false, val status: String = "ended", val secs: Int = 0)
