package com.mellarex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

// Frame of a video URI at the keyframe nearest 300ms; null if it can't be read.
// The retriever is heavy, so callers must be off the main thread.
internal fun videoFrame(ctx: Context, uri: Uri): Bitmap? {
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(ctx, uri)
        // Time is in microseconds, so 300_000 is 300ms; the frame may come from a nearby keyframe.
        mmr.getFrameAtTime(300_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
        null
    } finally { runCatching { mmr.release() } }
}
