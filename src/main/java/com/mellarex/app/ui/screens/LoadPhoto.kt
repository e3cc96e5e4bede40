package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import com.mellarex.app.data.Picked

/** Decode the picked photo for the editor; null when it can't be read. */
fun loadPhoto(picked: Picked): ImageBitmap? = runCatching { load(picked.file) }.getOrNull()
