/*
 * Turns the edited photo into a JPEG and hands it on, rendering on Dispatchers.Default and then
 * delivering on the caller's context. Editor state is passed by reference and read when rendering
 * starts.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.mellarex.app.data.Picked
import com.mellarex.app.ui.Nav
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "done" path in photo editing — render the composition to a JPEG off the
 * main thread, then deliver it with the caption + music.
 */
private class PhotoExportJob(
    private val pk: Picked,
    private val target: EditTarget,
    private val ratio: Float,
    private val strokes: SnapshotStateList<Stroke>,
    private val labels: SnapshotStateList<TextLabel>,
    private val free: Boolean,
    private val image: MutableState<ImageBitmap?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val frame: MutableState<Int>,
    private val cut: MutableState<Int>,
    private val caption: MutableState<String>,
    private val music: MutableState<MusicPick?>,
) {
    suspend fun run() {
        // withContext suspends until rendering finishes, so delivery always gets the finished
        // output.
        val out = withContext(Dispatchers.Default) {
            renderEdited(ratio, strokes, labels, free, image, scale, offset, frame, cut)
        }
        // Keeps the name up to the last dot and adds .jpg, so "beach.png" becomes "beach.jpg"; a
        // name with no dot keeps its whole text.
        val final = Picked(out, pk.name.substringBeforeLast('.') + ".jpg", "image/jpeg", "image")
        deliver(final, caption.value, target, 0.0, 0.0, music.value)
        // Runs only after deliver returns; if rendering or delivery throws, the overlay stays
        // open.
        Nav.overlay.value = null
    }
}
