/*
 * One serializable message turn; the role is a free string, not an enum.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable data class CompanionTurn(val role: String, val content: String)
