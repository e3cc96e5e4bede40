/*
 * Wraps a raw file as an MP4 video pick that keeps the picked file's base name, then prepares it.
 */
package com.mellarex.app.data

import java.io.File

suspend fun preparePickedVideo(raw: File, picked: Picked): Prepared = Media.prepVideo(
    Picked(
        raw,
        picked.name.substringBeforeLast('.') + ".mp4", "video/mp4",
        "video",
    )
)
