package com.mellarex.app.data

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Makes and caches a still frame for videos, taken from the video file
 * itself, so a video can be shown as a picture before it plays.
 */
object Stills {
    /** fileKey -> its still as a path on disk. */
    val ready = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Ids already asked for; dropped again when no still could be made. */
    private val asked = HashSet<String>()

    /** Stills are made one at a time. */
    private val one = Dispatchers.IO.limitedParallelism(1)

    /**
     * Empty ids and ids starting with "c_" never get a still.
     */
    fun want(id: String) {
        if (id.isEmpty() || id.startsWith("c_")) return
        // Each id is worked on once; repeats return here until a failure removes it.
        synchronized(asked) { if (!asked.add(id)) return }

        val dir = File(Repo.app.cacheDir, "stills").apply { mkdirs() }
        val out = File(dir, "$id.jpg")
        // A nonempty file from an earlier run is reused; a missing or empty one is made again.
        if (out.length() > 0) {
            ready.update { it + (id to out.path) }
            return
        }
        // Under Save data no still is made; the id may be asked for again.
        if (Repo.lowData()) { synchronized(asked) { asked.remove(id) }; return }

        Repo.scope.launch(one) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(Api.fileUrl(id), HashMap())
                // Take the sync frame closest to 0.4 s in, else any frame.
                val frame = r.getFrameAtTime(
                    400_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                ) ?: r.frameAtTime ?: run {
                    synchronized(asked) { asked.remove(id) }
                    return@launch
                }
                // At most 720 px on the long side.
                val s = min(1f, 720f / maxOf(frame.width, frame.height))
                val small = if (s < 1f) Bitmap.createScaledBitmap(
                    frame,
                    (frame.width * s).roundToInt().coerceAtLeast(1),
                    (frame.height * s).roundToInt().coerceAtLeast(1),
                    true,
                ) else frame
                // Written beside the target and then renamed, so the .jpg path never holds a
                // half-written file for the length check.
                val tmp = File(dir, "$id.tmp")
                tmp.outputStream().use { os ->
                    small.compress(Bitmap.CompressFormat.JPEG, 82, os)
                }
                tmp.renameTo(out)
                // Published only after the file is in place.
                ready.update { it + (id to out.path) }
            } catch (_: Exception) {
                // No still this time; a later request may try again.
                synchronized(asked) { asked.remove(id) }
            } finally { runCatching { r.release() } }
        }
    }

}
