/*
 * Serializable record of text or FileRef content with a sendAt string.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; kind defaults to "text" and the rest to empty or null.
 */
@Serializable data class Scheduled(val id: String, val from: String = "", val to: String = "", val kind: String = "text", val text: String = "", val file: FileRef? = null, val sendAt: String = "")
