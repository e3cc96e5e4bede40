/*
 * Helpers for a photo editor screen, built on Compose state that the caller owns: a music bar row,
 * undo, quarter-turn rotation, tool choice, text label entry, save launching, trim clamping and
 * bitmap loading. Each helper writes into MutableState or SnapshotStateList objects passed in, so
 * any composable reading them recomposes. Text entry has an order: selectTool("text") opens the
 * input with an empty string, setTextInput edits it, and commitTextLabel closes it by setting
 * null.
 */
package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.MusicPill
import com.mellarex.app.ui.MusicPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun StoryMusicBarContent(
    music: StoryMusic?,
    onPillClick: (Boolean) -> Unit,
    onRemove: (StoryMusic?) -> Unit,
    musicState: State<MusicPlayer.State>
) {
    // Nothing is drawn while no music is set.
    if (music == null) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With fill false the pill may use the leftover width but is not stretched to it. Its
        // click always reports true.
        MusicPill(music, musicState.value.playing, Modifier.weight(1f, fill = false)) { onPillClick(true) }
        Spacer(Modifier.width(8.dp))
        // The remove button always passes null to onRemove, never the current music.
        IconBtn(Ic.close, { onRemove(null) }, size = 34.dp, tint = Color.White, bg = Color.White.copy(0.14f), contentDescription = "Remove music")
    }
}

// Messages are capped at 1000 characters.
private fun limitMessage(onChange: (String) -> Unit, text: String) {
    onChange(text.take(1000))
}

// Removes the last text label while the text tool is active, otherwise the last stroke.
private fun undo(labels: SnapshotStateList<Label>, strokes: SnapshotStateList<*>, tool: MutableState<String>) {
    // Labels are undone only under the text tool. With any other tool, or with no labels, the last
    // stroke goes instead. If both lists are empty nothing changes.
    if (labels.isNotEmpty() && tool.value == "text") {
        labels.removeAt(labels.lastIndex)
        return
    }
    if (strokes.isNotEmpty()) {
        strokes.removeAt(strokes.lastIndex)
    }
}

// Turns the photo a quarter clockwise and resets zoom, pan, edits and crop.
private fun rotateQuarterTurn(
    labels: SnapshotStateList<Label>,
    strokes: SnapshotStateList<*>,
    bitmap: MutableState<Bitmap>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    crop: MutableState<Rect>
) {
    val source = bitmap.value
    // A 90 degree rotation swaps width and height, and filter true smooths the resampling.
    val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height,
        Matrix().apply { postRotate(90f) }, true)
    bitmap.value = rotated
    scale.floatValue = 1f
    offset.value = Offset.Zero
    labels.clear()
    strokes.clear()
    // The crop is kept as fractions of the image, so 0,0 to 1,1 selects the whole photo.
    crop.value = Rect(0f, 0f, 1f, 1f)
}

private fun selectTool(name: String, tool: MutableState<String>, textInput: MutableState<String?>) {
    tool.value = name
    // A null textInput means the input is closed, while an empty string means it is open.
    if (name == "text") {
        textInput.value = ""
    }
}

private fun startSave(scope: CoroutineScope, busy: MutableState<Boolean>, save: suspend CoroutineScope.() -> Unit) {
    // Busy is set before the coroutine starts. This function never clears it, so save has to.
    busy.value = true
    scope.launch(block = save)
}

// Label text is capped at 80 characters.
private fun setTextInput(textInput: MutableState<String?>, text: String) {
    textInput.value = text.take(80)
}

// Adds the typed text as a centred label unless it is blank, then closes the input.
private fun commitTextLabel(textInput: MutableState<String?>, labels: SnapshotStateList<Label>, color: MutableState<Color>) {
    // Null or blank input adds no label, but the input is still closed. The 0.5f positions are
    // fractions of the image.
    textInput.value?.takeUnless { it.isBlank() }?.let { labels.add(Label(it, color.value, 0.5f, 0.5f)) }
    textInput.value = null
}

// Decodes a downscaled copy (longest side at most 2048 px) and applies the EXIF rotation.
private fun load(file: File): Bitmap? {
    // This first pass reads only the dimensions and decodes no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // The sample is the smallest power of two that brings the longest side to 2048 or below, using
    // integer division. A 6000x4000 photo tries 6000, then 3000, then 1500, so the sample is 4.
    val sample = generateSequence(1) { it * 2 }
        .first { maxOf(bounds.outWidth, bounds.outHeight) / it <= 2048 }
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?.let { source ->
            val degrees = runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
                .getOrDefault(1).let { o ->
                    when (o) {
                        ExifInterface.ORIENTATION_ROTATE_90
                        -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                }
            if (degrees == 0f) source else {
                val rot = Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                    Matrix().apply { postRotate(degrees) }, true)
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap came back.
                if (rot !== source) source.recycle()
                rot
            }
        }
}

// Keeps the trim selection at most maxLength long by moving the handle that wasn't dragged;
// selections shorter than 1 are ignored.
private fun clampTrimRange(
    maxLength: Float,
    range: MutableState<ClosedFloatingPointRange<Float>>,
    newRange: ClosedFloatingPointRange<Float>
) {
    var start = newRange.start
    var end = newRange.endInclusive
    // Example with maxLength 15, old range 0..10 and new range 0..20. The start is unchanged, so
    // the end was dragged, and the start moves to 5, giving 5..20.
    if (end - start > maxLength) {
        if (start == range.value.start) {
            start = end - maxLength
        } else {
            end = start + maxLength
        }
    }
    // A span under 1 is dropped, and the previous range stays.
    if (end - start < 1f) return
    range.value = start..end
}
