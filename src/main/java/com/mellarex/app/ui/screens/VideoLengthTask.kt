/*
 * Reads a picked video's length as a Float, never below 1.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Media
import com.mellarex.app.data.Picked
import kotlin.ranges.coerceAtLeast

private class VideoLengthTask(private val pk: Picked) {
    /**
     * A zero length gives 1f.
     */
    suspend fun length(): Float = Media.videoLength(pk.file).toFloat().coerceAtLeast(1f)
}
