package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Spinner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Editor(uri: Uri, target: EditTarget) {
    val pickedState = remember { mutableStateOf<Picked?>(null) }
    LaunchedEffect(uri) {
        val p = withContext(Dispatchers.IO) { openPicked(uri) }
        // On failure the overlay is closed and the state stays null, so only the spinner shows
        // until it goes.
        if (p == null) { Repo.toast("Couldn’t open that file."); Nav.overlay.value = null }
        pickedState.value = p
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        val p = pickedState.value
        if (p == null) {
            Spinner(Color.White, 32.dp)
        } else when (p.kind) {
            "image" -> PhotoEditor(p, target)
            "video" -> VideoEditor(p, target)
            else -> LaunchedEffect(Unit) {
                // Stories take a photo or a video; other files go to the chat, if there is one.
                if (target.story) Repo.toast("Stories can be a photo or a video. GIFs and other files can be sent in a chat.")
                // Sending runs in Repo.scope rather than this effect's scope, so it is not
                // cancelled when the next line closes the overlay and this screen leaves
                // composition.
                target.chat?.let { ch -> Repo.scope.launch { sendTo(ch, p, target) } }
                Nav.overlay.value = null
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.photoEditorContent(
    fitAspect: Float,
    fill: Boolean,
    fitSize: MutableState<IntSize>,
    mode: MutableState<String>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    strokes: SnapshotStateList<Stroke>,
    penRef: MutableState<Offset>,
    labels: SnapshotStateList<Label>,
    crop: MutableState<Rect>,
    flat: MutableState<Bitmap>,
) {
    val aspect = fitAspect
    // If the space is wider than the photo's aspect, the frame is fitted by height, otherwise by
    // width. A 400×800 space with aspect 0.75 gives a 400×533 frame.
    val frameMod = if (maxWidth / maxHeight > aspect)
        Modifier.fillMaxSize().aspectRatio(aspect, matchHeightConstraintsFirst = true)
    else
        Modifier.fillMaxWidth().aspectRatio(aspect, matchHeightConstraintsFirst = false)
    // Clipping keeps the zoomed photo and strokes inside the frame.
    Box(frameMod.clipToBounds()
        .onSizeChanged { recordSize(fitSize, it) }
        .border(1.dp, Color.White.copy(alpha = 0.4f))
        .pointerInput(mode.value, fill) { photoPointerHandler(fill, mode, zoom, pan, strokes, penRef) }
    ) {
        Image(
            bitmap = flat.value.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { imageLayer(zoom, pan, this) },
            contentScale = ContentScale.Crop,
        )
        // Pen strokes on top of the photo.
        Canvas(Modifier.fillMaxSize()) { drawStrokes(strokes, this) }
        // Text labels; font size follows the frame width.
        val editorDensity = LocalDensity.current
        labels.forEachIndexed { i, lb ->
            val labelColor = lb.color
            val labelText = lb.text
            Text(
                labelText,
                color = labelColor,
                fontSize = (fitSize.value.width * 0.055f / editorDensity.density).sp,
                fontWeight = FontWeight(800),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .offset { labelOffset(lb, fitSize, this) }
                    .width(editorDensity.run { 600.toDp() })
                    .pointerInput(i) {
                        // The handlers read labels[i] at event time, so they act on whichever
                        // label currently sits at index i.
                        detectDragGestures(
                            onDrag = { _, drag ->
                                labels[i].offset.value += drag
                            },
                            onDragEnd = {
                                // Dropped past a bottom corner, the label is removed.
                                val w = fitSize.value.width.toFloat()
                                val h = fitSize.value.height.toFloat()
                                val rec = labels[i].offset.value
                                val gone = rec.y > h * 0.62f && (rec.x < w * 0.3f || rec.x > w * 0.7f)
                                if (gone) labels.removeAt(i)
                            },
                        )
                    }
                    .pointerInput("del$i") { detectTapGestures(onLongPress = { labels.removeAt(i) }) },
            )
        }
        // Free-crop box, shown only in crop mode.
        if (fill && mode.value == "crop") {
            FreeCropBox(crop.value) { cropChanged(crop, it) }
        }
    }
}
