package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Server translation: one text per sent text, in the same order. */
@Serializable
data class Translated(val texts: List<String> = emptyList())
