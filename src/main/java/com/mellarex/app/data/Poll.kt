/*
 * Serializable poll holding a question, its options, a multi flag and string-keyed integer vote
 * lists, which default empty.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Poll(
    val question: String,
    val options: List<String>,
    val multi: Boolean = false,
    val votes: Map<String, List<Int>> = emptyMap(),
)
