/*
 * Serializable response with ok and enabled flags, both defaulting to true.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResp(private val ok: Boolean = true, val enabled: Boolean = true)
