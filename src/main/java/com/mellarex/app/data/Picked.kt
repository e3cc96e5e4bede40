/*
 * Holds a picked file with its display name, MIME type and kind.
 */
package com.mellarex.app.data

import java.io.File

data class Picked(
    val file: File,
    val name: String,
    val mime: String,
    val kind: String
)
