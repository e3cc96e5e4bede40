package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Generic { text } responses. */
@Serializable
data class TextResp(val text: String = "")
