package com.mellarex.app

import kotlinx.coroutines.withTimeoutOrNull
import android.graphics.Bitmap

/** Circular avatar Bitmap with a hard timeout so a stuck fetch can't wedge
    callers; null when the fetch fails or times out. */
internal suspend fun avatarWithTimeout(fileId: String): Bitmap? =
    withTimeoutOrNull(3000) { loadAvatar(fileId) }
