package com.mellarex.app.data

import kotlinx.serialization.Serializable

// One snapshot in a doc's version history; every field is optional.
@Serializable data class DocVersion(val n: Int = 0, val text: String = "", val by: List<String> = emptyList(), val at: String = "", val restored: Int = 0)
