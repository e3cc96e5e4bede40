/*
 * Prepares a picked item according to its kind: images and videos go through Media, and any other
 * kind passes through unchanged.
 */
package com.mellarex.app.data

suspend fun prepareFirstPicked(picked: Picked, vStart: Double, vEnd: Double): Prepared =
    when (picked.kind) {
        "image" -> Media.prepPhoto(picked, Repo.lowData())
        "video" -> Media.prepVideo(picked, vStart, vEnd)
        else -> Prepared(picked.file, picked.name, picked.mime)
    }
