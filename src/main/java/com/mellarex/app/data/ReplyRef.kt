package com.mellarex.app.data

import kotlinx.serialization.Serializable

// ─── Reply reference ───────────────────────────────────────────────────────

@Serializable data class ReplyRef(
    val id: String,           // target message id
    val from: String = "",    // author label
    val kind: String = "text",
    val text: String = "",    // preview text
    val enc: Boolean = false, // target content is encrypted
    val thumb: String = "",   // thumbnail of the target
    val pic: String = "",     // full image of the target
)
