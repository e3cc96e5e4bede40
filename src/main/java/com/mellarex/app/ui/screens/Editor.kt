/*
 * Opens a picked file and sends it to a photo editor or a video editor; for any other kind it
 * sends the file straight to the chat, if there is one. The photo editor keeps a crop rect, zoom,
 * pan, strokes and text stamps in Compose state and draws them in one frame. On send, sendEdited
 * paints the same layers onto an Android Canvas and saves them as a JPEG. The video editor keeps a
 * trim range bounded by the probed length. Both editors end in deliver, which hands the result to
 * the onDone callback, posts a story or sends to the chat, and then clearing Nav.overlay closes
 * the editor.
 */
package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import kotlin.math.roundToInt
import java.io.File
import androidx.compose.ui.graphics.toArgb
import android.util.TypedValue
import android.graphics.Typeface
import android.graphics.Paint
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.R
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.data.duration
import com.mellarex.app.data.Media
import com.mellarex.app.data.loadBitmap
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.MusicPicker
import com.mellarex.app.ui.MusicPlayer
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.SongVisualizer
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import com.mellarex.app.ui.theme.WpTextSecondary
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Editor(uri: Uri, target: EditTarget) {
    // Stays null until Media.pick has run on the IO dispatcher; the Box below shows a spinner for
    // as long as it is null.
    val pickedState = remember { mutableStateOf<Picked?>(null) }
    // Keyed on uri, so a different uri is resolved again from scratch.
    LaunchedEffect(uri) {
        val p = withContext(Dispatchers.IO) { Media.pick(Repo.app, uri) }
        // On failure the overlay is closed, and pickedState is still set to null, so only the
        // spinner shows until the overlay goes away.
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
                // The send is launched on Repo.scope rather than in this effect, because the next
                // line removes the editor and cancels the effect's own coroutine.
                target.chat?.let { ch -> Repo.scope.launch { Repo.sendPicked(ch, p, null, target.reply) } }
                Nav.overlay.value = null
            }
        }
    }
}

/** Fixed crop aspect ratios (width / height) offered by the crop tool. */
private val RATIOS = listOf("Post" to 4f / 5f, "Square" to 1f, "Story" to 9f / 16f, "Wide" to 16f / 9f)
/** The crop a ratio [r] takes of [b]: its largest centred part of that shape; free (<0) takes the whole photo. */
private fun ratioCrop(r: Float, b: Bitmap): Rect {
    // Worked example for a 4000x3000 photo and a square (r = 1): w = min(1, 3000/4000) = 0.75 and
    // h = min(1, 4000/3000) = 1, so the result is Rect(0.125, 0, 0.875, 1), the centred 3000x3000
    // part. At most one side is below 1.
    val w = if (r > 0f) minOf(1f, r * b.height / b.width) else 1f
    val h = if (r > 0f) minOf(1f, b.width / (r * b.height)) else 1f
    // The rect is in 0..1 fractions of the bitmap, centred on both axes.
    return Rect((1f - w) / 2, (1f - h) / 2, (1f + w) / 2, (1f + h) / 2)
}
/** Ink colors for drawing and text; the third one is the default. */
private val INKS = listOf(
    Color(0xFFFFFFFF), Color(0xFFFFD447), Color(0xFF111111),
    Color(0xFF34C759), Color(0xFF0A84FF), Color(0xFFFF453A),
)

/** A text stamp placed on the photo. [x]/[y] are fractions of the frame; [size] is a scale
 *  multiplier on the base font. */
private data class TextItem(
    val id: Long,
    val text: String,
    val x: Float,
    val y: Float,
    val color: Color,
    val size: Float = 1f,
)

/** Full-screen photo editor: crop + rotate + draw + text, then send. */
@Composable
private fun PhotoEditor(picked: Picked, target: EditTarget) {
    // Decode off the main thread.
    var loaded by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on picked, so the bitmap is decoded once for each picked file.
    LaunchedEffect(picked) {
        loaded = withContext(Dispatchers.IO) { loadBitmap(picked) }
        // A failed decode closes the overlay; loaded stays null, so the early return below keeps
        // showing the spinner until then.
        if (loaded == null) { Repo.toast("Couldn’t open that photo."); Nav.overlay.value = null }
    }
    // Returns early from the composable while decoding, so all the state below is only created
    // once a bitmap exists.
    val base = loaded ?: run { Spinner(Color.White, 32.dp); return }

    // The working bitmap, which rotation replaces; it is keyed on base, so a fresh decode starts
    // over from the unrotated photo.
    val bmp = remember(base) { mutableStateOf(base) }
    // The ratio is not keyed on base, so a chosen ratio survives a new decode, while the crop on
    // the next line is recomputed from it.
    var ratio by remember { mutableFloatStateOf(-1f) }    // <0 free drag, >0 fixed w:h
    // The crop is held in 0..1 fractions of bmp; because ratio starts at -1, it first covers the
    // whole photo.
    var crop by remember(base) { mutableStateOf(ratioCrop(ratio, base)) }
    val freeDrag = ratio < 0f
    // Kept between 1 and 5 by the crop tool's pinch gesture; the photo is scaled about the frame
    // centre.
    var zoom by remember { mutableFloatStateOf(1f) }
    // The pan is in frame pixels and is applied around the zoomed photo, both here and in
    // sendEdited.
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Changing the tool re-keys the frame's pointerInput, which swaps the active gesture detector.
    var tool by remember { mutableStateOf("crop") }            // crop | draw | text
    var inkColor by remember { mutableStateOf(INKS[2]) }
    // Freehand strokes in frame pixels, each with its own color.
    val strokes = remember { mutableStateListOf<Pair<List<Offset>, Color>>() }
    val textItems = remember { mutableStateListOf<TextItem>() }        // placed text stamps (move/remove)
    var editing by remember { mutableStateOf<String?>(null) }          // text being typed; null when closed
    var caption by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Set by onSizeChanged and IntSize.Zero until the frame is laid out; the text stamps and
    // sendEdited both guard against the zero size.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }  // frame size in px
    // Story music: only the story target shows the picker.
    var music by remember { mutableStateOf<StoryMusic?>(null) }
    var showMusicPicker by remember { mutableStateOf(false) }
    // Tied to this composition; the send coroutine runs in it so that it can reset sending
    // afterwards.
    val scope = rememberCoroutineScope()
    // The shown aspect: the fixed ratio, or the photo's own while free.
    val a = if (ratio > 0f) ratio else (bmp.value.width.toFloat() / bmp.value.height)

    // Drops the last text stamp in the text tool, otherwise the last stroke.
    fun undo() {
        // In the text tool undo removes the newest stamp; drags replace stamps in place, so list
        // order stays placement order.
        if (tool == "text") {
            if (textItems.isNotEmpty()) textItems.removeAt(textItems.lastIndex)
        } else if (strokes.isNotEmpty()) {
            strokes.removeAt(strokes.lastIndex)
        }
    }

    /* A column (not a Box) so the canvas fills the space between the toolbar above and the send bar
       below. */
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Toolbar
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Closes without sending anything.
            IconBtn(Ic.close, { Nav.overlay.value = null }, bg = Color.White.copy(alpha = .12f), tint = Color.White, contentDescription = "Close")
            Spacer(Modifier.weight(1f))
            if (target.story) { // Music belongs to the story only.
                IconBtn(
                    Ic.music, { showMusicPicker = true },
                    bg = if (music != null) Color.White else Color.White.copy(alpha = .12f),
                    tint = if (music != null) Color.Black else Color.White, contentDescription = "Add music",
                )
                Spacer(Modifier.width(8.dp))
            }
            // Calls the local undo, which removes stamps only in the text tool and strokes in
            // either of the other tools.
            IconBtn(Ic.undo, { undo() }, tint = Color.White, bg = Color.White.copy(alpha = .12f), contentDescription = "Undo")
            Spacer(Modifier.width(8.dp))
            IconBtn(
                Ic.rotate,
                {
                    // Turn the photo a quarter and start over on it.
                    val b = bmp.value
                    // A 90° matrix gives a new bitmap with its sides swapped, for example
                    // 4000x3000 becoming 3000x4000. It is stored before the next line so that
                    // ratioCrop sees the rotated size.
                    bmp.value = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(90f) }, true)
                    // The old crop fractions describe the old orientation, so the crop is rebuilt
                    // for the current ratio on the new shape.
                    crop = ratioCrop(ratio, bmp.value)
                    zoom = 1f
                    pan = Offset.Zero
                    // Strokes and stamps are placed relative to the old frame, whose shape
                    // rotation changes, so they are dropped rather than left misplaced.
                    strokes.clear()
                    textItems.clear()
                },
                tint = Color.White, bg = Color.White.copy(alpha = .12f), contentDescription = "Rotate",
            )
            Spacer(Modifier.width(8.dp))
            // Picking the text tool opens the entry overlay with an empty string, and picking the
            // same tool again opens a fresh entry; any other tool closes the overlay.
            listOf("crop" to Ic.crop, "draw" to Ic.pencil, "text" to Ic.text).forEach { (k, ic) ->
                IconBtn(ic, { tool = k; editing = if (k == "text") "" else null }, Modifier.padding(start = 6.dp),
                    tint = if (tool == k) Color.Black else Color.White,
                    bg = if (tool == k) Color.White else Color.White.copy(alpha = .12f), contentDescription = k)
            }
        }

        // Canvas: fills the space between the toolbar and the send bar.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            // Reading bmp.value here makes the frame recompose when the photo is rotated.
            val photo = bmp.value
            // Remembered per bitmap, so the ImageBitmap wrapper is made once for each rotation.
            val img = remember(photo) { photo.asImageBitmap() }
            // The frame is sized to the aspect of the part shown: the whole photo while the free crop box is up, else the crop.
            val frameMod = Modifier.aspectRatio(if (freeDrag && tool == "crop") a else crop.width * photo.width / (crop.height * photo.height))
            Box(
                frameMod
                    .clip(RoundedCornerShape(12.dp))
                    .onSizeChanged { canvasSize = it }
                    .pointerInput(tool) {
                        when (tool) {
                            // Pinch to zoom and drag to move the photo inside the frame.
                            "crop" -> detectTransformGestures { _, move, scale, _ ->
                                zoom = (zoom * scale).coerceIn(1f, 5f)
                                // The pan accumulates the raw move in frame pixels.
                                pan += move
                            }
                            // One finger draws a stroke in the current ink.
                            "draw" -> detectDragGestures(
                                onDragStart = { o -> strokes.add(listOf(o) to inkColor) },
                                onDrag = { change, _ ->
                                    change.consume()
                                    if (strokes.isNotEmpty()) {
                                        // The last stroke is replaced with a new, longer list
                                        // instead of being changed in place, so the state list
                                        // registers a change and the Canvas redraws.
                                        val (pts, col) = strokes.last()
                                        strokes[strokes.lastIndex] = (pts + change.position) to col
                                    }
                                },
                            )
                        }
                    },
            ) {
                // Layers from bottom to top: the photo, then the strokes in this Canvas, then the
                // text composables, then the free crop box.
                Canvas(Modifier.fillMaxSize()) {
                    // While the free crop box is up, the whole photo shows beneath it.
                    val cut = if (freeDrag && tool == "crop") Rect(0f, 0f, 1f, 1f) else crop
                    // Source rect in image pixels. Example: cut (0.125, 0, 0.875, 1) on 4000x3000
                    // gives l = 500, t = 0, w = 3000 and h = 3000.
                    val l = (cut.left * img.width).toInt()
                    val t = (cut.top * img.height).toInt()
                    // coerceAtLeast(1) keeps the source from being empty when a crop side rounds
                    // to zero pixels.
                    val w = ((cut.right - cut.left) * img.width).toInt().coerceAtLeast(1)
                    val h = ((cut.bottom - cut.top) * img.height).toInt().coerceAtLeast(1)
                    // DrawTransform.scale pivots on the draw area's centre by default, so the
                    // photo is zoomed about the frame centre and then shifted by the pan;
                    // sendEdited repeats this order.
                    withTransform({ translate(pan.x, pan.y); scale(zoom, zoom) }) {
                        // The source part is stretched over the whole frame. The frame's aspect
                        // was set to the source's aspect, so the photo keeps its proportions.
                        drawImage(img, IntOffset(l, t), IntSize(w, h), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                    }
                    // Drawn after and outside withTransform, so zoom and pan never move the
                    // strokes.
                    strokes.forEach { (pts, col) ->
                        val path = Path().apply {
                            pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                        }
                        // 6 dp here matches the 6 × density stroke width in sendEdited.
                        drawPath(path, col, style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                // Each stamp's top-left corner is its x/y fraction times the frame size; until
                // canvasSize is known every stamp sits at 0,0.
                textItems.forEach { t ->
                    Text(
                        t.text,
                        Modifier
                            .offset { IntOffset((t.x * canvasSize.width).toInt(), (t.y * canvasSize.height).toInt()) }
                            .pointerInput(t.id, tool) {
                                // The drag only works in the text tool; keying on id and tool
                                // restarts the detector when either changes.
                                if (tool == "text") detectDragGestures { change, drag ->
                                    change.consume()
                                    // Looked up by id on every event because the captured t is
                                    // stale after the first move, and removals shift the indexes.
                                    val i = textItems.indexOfFirst { it.id == t.id }
                                    // Skips the update while the frame has no size, which would
                                    // mean dividing by zero.
                                    if (i >= 0 && canvasSize.width > 0 && canvasSize.height > 0) {
                                        // Pixel drag becomes a fraction, so 54 px on a 1080 px
                                        // frame adds 0.05. The clamp keeps the stamp's top-left
                                        // corner inside the frame.
                                        val c = textItems[i]
                                        textItems[i] = c.copy(
                                            x = (c.x + drag.x / canvasSize.width).coerceIn(0f, 1f),
                                            y = (c.y + drag.y / canvasSize.height).coerceIn(0f, 1f),
                                        )
                                    }
                                }
                            }
                            .pointerInput(t.id, tool) {
                                // A long press in the text tool removes the stamp whose id matches
                                // this one.
                                if (tool == "text") detectTapGestures(onLongPress = { textItems.removeAll { it.id == t.id } })
                            },
                        color = t.color,
                        fontSize = (24 * t.size).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // In free mode the crop tool drags the crop box's edges instead of moving the photo.
                if (freeDrag && tool == "crop") FreeCropBox(crop) { crop = it }
            }
        }

        // Below the frame, the crop tool shows ratio chips and the other two tools show ink
        // swatches.
        if (tool == "crop") {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // "Free" carries -1, the same value ratio uses for a free crop, so the chip's on
                // test works by equality.
                items(listOf("Free" to -1f) + RATIOS) { (label, r) ->
                    val on = ratio == r
                    // Choosing any ratio crops the photo to it and resets zoom and pan, but keeps strokes and text.
                    Text(
                        label,
                        Modifier
                            .clip(CircleShape)
                            .background(if (on) Color.White else Color.White.copy(alpha = .12f))
                            .press { ratio = r; crop = ratioCrop(r, bmp.value); zoom = 1f; pan = Offset.Zero }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (on) Color.Black else Color.White,
                        style = T.tiny,
                    )
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)) {
                // Tapping a swatch sets the ink for new strokes and for text typed afterwards;
                // strokes and stamps already placed keep their colour.
                INKS.forEach { c ->
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(c)
                            .border(3.dp, if (inkColor == c) Color.White else Color.Transparent, CircleShape)
                            .press(scale = 0.8f) { inkColor = c },
                    )
                }
            }
        }
        // A hint shown only while drawing.
        if (tool == "draw") {
            Text(
                "Draw with your finger",
                Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                color = Color.White.copy(alpha = .6f), style = T.tiny,
            )
        }
        // A hint for the gestures the text stamps accept.
        if (tool == "text") {
            Text(
                "Drag text to move it, hold to remove",
                Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                color = Color.White.copy(alpha = .6f), style = T.tiny,
            )
        }
        // A photo story has no length of its own, so the music bar and picker work with a
        // 15-second clip.
        if (target.story) {
            StoryMusicBar(music, 15.0, showMusicPicker, { showMusicPicker = it }, { music = it })
        }
        // The button is disabled while a send runs. A non-null onDone switches the bar to a single
        // Done button with no caption field.
        SendBar(caption, { caption = it }, target.story, !sending, target.onDone != null) {
            // Guards against a second tap arriving before recomposition disables the button.
            if (!sending) {
                sending = true
                scope.launch {
                    // The state lists are copied with toList, so edits made while the JPEG is
                    // being baked don't change what gets baked.
                    sendEdited(
                        picked, target, bmp.value, crop, a, freeDrag, zoom, pan, canvasSize,
                        strokes.toList(), textItems.toList(), caption, music,
                    )
                    // Re-enables sending once sendEdited returns; if the save failed the editor
                    // stays open for another try.
                    sending = false
                }
            }
        }
    }

    // Text entry: typed in the current ink, placed on the photo when done.
    AnimatedVisibility(editing != null, enter = fadeIn(), exit = fadeOut()) {
        // Emitted after the Column, so this dimmed layer draws over the whole editor while text is
        // being typed.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = .6f)).statusBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Typed text lives in editing and is shown in the current ink; the ink is read
                // again when Done adds the stamp.
                BasicTextField(
                    editing ?: "", { editing = it },
                    textStyle = TextStyle(color = inkColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                    cursorBrush = SolidColor(Color.White),
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Done",
                    Modifier
                        .clip(CircleShape)
                        .background(Color.White)
                        .press {
                            // Text that is empty or only whitespace adds no stamp; the overlay
                            // closes either way.
                            val typed = editing?.trim()
                            if (!typed.isNullOrEmpty()) {
                                // A new stamp's top-left corner starts at the frame centre (0.5,
                                // 0.5); System.nanoTime gives its id for later moves and removal.
                                textItems.add(TextItem(System.nanoTime(), typed, .5f, .5f, inkColor))
                            }
                            editing = null
                        }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = Color.Black,
                    style = T.tiny,
                )
            }
        }
    }
}

/**
 * Bakes the edit into a JPEG the way the frame shows it (the crop's part of the photo stretched
 * over the frame, moved by [pan] and scaled by [zoom] about its centre, then the strokes and the
 * text stamps on top), hands it on through [deliver] and closes the editor.
 */
private suspend fun sendEdited(
    picked: Picked, target: EditTarget, photo: Bitmap, crop: Rect, aspect: Float, freeDrag: Boolean,
    zoom: Float, pan: Offset, frame: IntSize, strokes: List<Pair<List<Offset>, Color>>,
    texts: List<TextItem>, caption: String, music: StoryMusic?,
) {
    // The bitmap work runs on the Default dispatcher; any exception inside becomes null through
    // runCatching and getOrNull.
    val out = withContext(Dispatchers.Default) {
        runCatching {
            // Frame pixels, in free mode at the crop's shape; before the frame has a size, one of the photo's size at the shown aspect.
            val fw = if (frame.width > 0) frame.width.toFloat() else photo.width.toFloat()
            // Example for free mode: fw = 1000 and a 0.5x0.5 crop of 4000x3000 give fh =
            // 1000·0.5·3000 / (0.5·4000) = 750, the crop's own shape.
            val fh = if (freeDrag) fw * crop.height * photo.height / (crop.width * photo.width) else if (frame.height > 0) frame.height.toFloat() else fw / aspect
            // The output keeps the frame's aspect, its long side as long as the cropped photo's (at
            // most 1920 px).
            val srcW = (crop.right - crop.left) * photo.width
            val srcH = (crop.bottom - crop.top) * photo.height
            // Example: a 2000x1500 crop gives long = 1920 after the cap, while a 1200x900 crop
            // keeps 1200. It is at least 1.
            val long = minOf(1920f, maxOf(srcW, srcH)).coerceAtLeast(1f)
            // Scale from frame pixels to output pixels. With fw 1000, fh 750 and long 1920, k =
            // 1.92 and the output is 1920x1440.
            val k = long / maxOf(fw, fh)
            val bmp = Bitmap.createBitmap((fw * k).roundToInt().coerceAtLeast(1), (fh * k).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val c = android.graphics.Canvas(bmp)
            // Scaling first lets everything below be drawn in frame pixels, exactly as on screen.
            c.scale(k, k)
            // save and restore limit the pan and zoom to the photo, because on screen the strokes
            // and stamps are not transformed.
            c.save()
            c.translate(pan.x, pan.y)
            // Scales about the frame centre, matching the default pivot of the on-screen
            // withTransform.
            c.scale(zoom, zoom, fw / 2f, fh / 2f)
            // Source rect in photo pixels; right and bottom are kept at least one pixel past left
            // and top so it is never empty.
            val src = android.graphics.Rect(
                (crop.left * photo.width).toInt(), (crop.top * photo.height).toInt(),
                (crop.right * photo.width).toInt().coerceAtLeast((crop.left * photo.width).toInt() + 1),
                (crop.bottom * photo.height).toInt().coerceAtLeast((crop.top * photo.height).toInt() + 1),
            )
            // FILTER_BITMAP_FLAG smooths the photo as it is stretched and scaled.
            c.drawBitmap(photo, src, android.graphics.RectF(0f, 0f, fw, fh), Paint(Paint.FILTER_BITMAP_FLAG))
            c.restore()
            // Uses the device's density, so the dp stroke width and sp text size come out as they
            // looked relative to the frame.
            val dm = Repo.app.resources.displayMetrics
            val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                strokeWidth = 6f * dm.density
            }
            // Stroke points are already in frame pixels, and the canvas scale k maps them to
            // output pixels.
            strokes.forEach { (pts, col) ->
                pen.color = col.toArgb()
                val path = android.graphics.Path()
                pts.forEachIndexed { i, q -> if (i == 0) path.moveTo(q.x, q.y) else path.lineTo(q.x, q.y) }
                c.drawPath(path, pen)
            }
            val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
            texts.forEach { s ->
                ink.color = s.color.toArgb()
                // 24 sp times the stamp's size, the same as the fontSize the on-screen Text uses.
                ink.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f * s.size, dm)
                // The stamp's offset is its top-left corner, so the baseline sits one ascent lower.
                c.drawText(s.text, s.x * fw, s.y * fh - ink.ascent(), ink)
            }
            // Written next to the picked file with a nanoTime suffix, so each send gets a new file
            // name.
            val file = File(picked.file.parentFile, picked.file.nameWithoutExtension + "-edit-${System.nanoTime()}.jpg")
            // JPEG at quality 90; use closes the stream even if compress throws.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Keeps the display name's base and swaps the extension, for example "IMG_1.png"
            // becomes "IMG_1.jpg"; a name without a dot gets ".jpg" added.
            Picked(file, picked.name.substringBeforeLast('.') + ".jpg", "image/jpeg", "image")
        }.getOrNull()
    }
    // On failure it shows a toast and returns while the editor stays open.
    if (out == null) { Repo.toast("Couldn’t save the edited photo."); return }
    // A photo has no trim, so both times are 0.0.
    deliver(out, caption, target, 0.0, 0.0, music)
    Nav.overlay.value = null
}

/**
 * Video editor: full-bleed playback with a trim window. The chosen window is
 * the clip that gets sent (Trim at send time). Story mode caps at 30 s and can
 * overlay a music bed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VideoEditor(picked: Picked, target: EditTarget) {
    val p = p

    // Starts at 1 second until probeLength finishes on the IO dispatcher; keyed on picked.
    val len = produceState(1f, picked) { value = withContext(Dispatchers.IO) { probeLength(picked) } }
    // Stories are capped at 30 seconds; other targets may use the whole clip.
    val maxLen = if (target.story) 30f else len.value
    // Built once, while the length is still the 1-second placeholder, so it starts as 0..1.
    var trim by remember { mutableStateOf(0f..minOf(maxLen, len.value)) }
    var lenKnown by remember { mutableStateOf(false) }
    // Runs once the probed length exceeds 1 second. A 45 s story clip becomes 0..30, and a 90 s
    // clip for a chat becomes 0..60.
    LaunchedEffect(len.value) {
        if (len.value > 1f || lenKnown) {
            trim = 0f..minOf(if (target.story) 30f else 60f, len.value)
            lenKnown = true
        }
    }
    var caption by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var music by remember { mutableStateOf<StoryMusic?>(null) }
    var showPicker by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IconBtn(Ic.close, { Nav.overlay.value = null },
                tint = Color.White, bg = Color.White.copy(alpha = 0.12f),
                contentDescription = "Close")
            Spacer(Modifier.weight(1f))
            if (target.story) {
                IconBtn(
                    Ic.music, { showPicker = true },
                    tint = if (music == null) Color.White else Color.Black,
                    bg = if (music == null) Color.White.copy(alpha = 0.12f) else Color.White,
                    contentDescription = "Add music",
                )
            }
        }

        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview loop follows the trim range 350 ms behind the slider.
            var previewTrim by remember { mutableStateOf(trim) }
            // Each change of trim cancels the pending delay, so previewTrim only moves once the
            // slider has rested for 350 ms.
            LaunchedEffect(trim) { delay(350); previewTrim = trim }
            // The preview plays muted and loops within the settled trim window.
            Video(
                url = Uri.fromFile(picked.file).toString(),
                modifier = Modifier.fillMaxSize(),
                loopFrom = previewTrim.start.toDouble(),
                loopTo = previewTrim.endInclusive.toDouble(),
                muted = true,
                overlayMusic = music != null,
            )
        }

        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .padding(horizontal = 16.dp),
        ) {
            // Shows the start, the end and the window's length; for a story it also shows the
            // 30-second cap.
            Text(
                "${duration(trim.start.toDouble())} – ${
                    duration(trim.endInclusive.toDouble())
                }  ·  ${duration((trim.endInclusive - trim.start).toDouble())}${if (target.story) "  (up to 30 s)" else ""}",
                color = Color.White, style = T.small,
            )
            RangeSlider(
                value = trim,
                onValueChange = { r ->
                    val start = r.start.coerceIn(0f, (len.value - 1f).coerceAtLeast(0f))
                    val end = r.endInclusive.coerceIn(minOf(start + 1f, len.value), minOf(start + maxLen, len.value))
                    trim = start..end
                },
                valueRange = 0f..len.value,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White, activeTrackColor = p.accent,
                    inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                ),
            )
        }

        if (target.story) {
            // The music clip is as long as the trim window, so the looped song matches the video.
            StoryMusicBar(
                music, (trim.endInclusive - trim.start).toDouble(),
                showPicker, { showPicker = it },
                { music = it },
            )
        }

        SendBar(caption, { caption = it }, target.story, !sending, target.onDone != null) {
            // Ignores taps made while a send is already running.
            if (sending) return@SendBar
            sending = true
            // The trim window is handed on as seconds; the video is cut when it is prepared for
            // upload. A window covering the whole clip is sent as 0..0, the untouched clip.
            val whole = trim.start <= 0f && trim.endInclusive >= len.value
            val startS = if (whole) 0.0 else trim.start.toDouble()
            val endS = if (whole) 0.0 else trim.endInclusive.toDouble()
            // The original file goes on unchanged together with the trim seconds; nothing is
            // re-encoded here.
            deliver(picked, caption, target, startS, endS, music)
            // The editor closes right after the hand-off.
            Nav.overlay.value = null
        }
    }
}

/** Cheap length probe via MediaMetadataRetriever; 1 s fallback if it fails. */
private fun probeLength(picked: Picked): Float {
    // Released in finally, whatever happens below.
    val retriever = MediaMetadataRetriever()
    return try {
        // setDataSource throws for a file it can't read; the catch then gives the 1-second
        // fallback.
        retriever.setDataSource(picked.file.absolutePath)
        // The duration comes as a string of milliseconds, so "12500" gives 12.5 seconds; if it is
        // missing or not a number, 1 second is used.
        val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloatOrNull()
        if (ms != null) ms / 1000f else 1f
    } catch (e: Exception) {
        1f
    } finally {
        retriever.release()
    }
}

// Hands the edited media to the target's callback, else posts it as a story or sends it to the chat.
private fun deliver(item: Picked, caption: String?, t: EditTarget, startS: Double, endS: Double, music: StoryMusic?) {
  // A callback takes priority and receives only the item and the trim; caption and music are not
  // passed on this path, and return skips the rest.
  t.onDone?.let { it(item, startS, endS); return }
  when {
    // Stories are posted with the caption, the trim and the music.
    t.story -> Repo.postStoryFile(item, caption, startS, endS, music = music)
    else -> t.chat?.let { chat -> Repo.scope.launch { Repo.sendPicked(chat, item, caption, t.reply, startS, endS) } }
  }
}

/** A small strip for the story's music: pick a song clip, then a faint visualizer + title. */
@Composable
private fun StoryMusicBar(
  music: StoryMusic?,
  previewSec: Double,
  picking: Boolean,
  onPick: (Boolean) -> Unit,
  onChange: (StoryMusic?) -> Unit,
) {
  // Collected so that the play/pause icon and the visualizer follow the player.
  val ps by MusicPlayer.state.collectAsState()
  // rememberUpdatedState lets the loop below read the latest clip length without restarting when
  // the trim changes.
  val clipSec by rememberUpdatedState(previewSec)
  // Keep the track looping within the clip while the picker is closed.
  LaunchedEffect(music?.url, music?.start, picking) {
    // Nothing plays while there is no music or while the picker is open; the picker handles its
    // own preview.
    val m = music ?: return@LaunchedEffect
    if (picking) return@LaunchedEffect
    // Plays from the clip start, then checks every 150 ms and seeks back at the clip end; with
    // start 42 and a 15 s clip it jumps back to 42 at 57.
    MusicPlayer.play(m.url, m.start)
    // Runs until the effect is cancelled by a change of song, start or picker, or by the bar
    // leaving composition.
    while (true) {
      delay(150)
      val endS = m.start + clipSec
      if (MusicPlayer.position() >= endS) MusicPlayer.seek(m.start)
    }
  }
  // Stop the preview when the music is cleared or this bar leaves composition.
  LaunchedEffect(music) { if (music == null) MusicPlayer.stop() }
  // onDispose is not a coroutine and the bar's own scope is gone by then, so the stop is launched
  // on Repo.scope.
  DisposableEffect(Unit) { onDispose { Repo.scope.launch { MusicPlayer.stop() } } }
  AnimatedVisibility(
    visible = music != null,
    enter = fadeIn() + expandVertically(),
    exit = fadeOut() + shrinkVertically()
  ) {
    // During the exit animation music is already null, so the content stops drawing instead of
    // using a missing value.
    val m = music ?: return@AnimatedVisibility
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.14f))
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Toggles playback of the chosen song from its clip start.
      IconButton(
        onClick = { MusicPlayer.togglePlay(m.url, m.start) },
        modifier = Modifier.size(30.dp)
      ) { Icon(if (ps.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = Color.White) }
      // Animates only while the player reports playing.
      SongVisualizer(ps.playing, Modifier.weight(1f).height(30.dp).padding(horizontal = 8.dp))
      // Tapping the title reopens the picker to choose another song or clip.
      Column(Modifier.weight(1f).clickable { onPick(true) }) {
        Text(m.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
          maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stringResource(R.string.stories_music_only), color = WpTextSecondary, fontSize = 11.sp, maxLines = 1)
      }
      // Stops playback and clears the music; the bar then animates away.
      IconButton(onClick = { Repo.scope.launch { MusicPlayer.stop() }; onChange(null) }) { Icon(Icons.Filled.Close, null, tint = Color.White) }
    }
  }
  if (picking) {
    // Given the clip length so the chosen segment fits the clip; picking stores the music and
    // closes the picker, which restarts the looping effect.
    MusicPicker(
      clipSeconds = previewSec,
      onPick = { onChange(it); onPick(false) },
      onDismiss = { onPick(false) }
    )
  }
}

// ── Send / Done bar ───────────────────────────────────────────────────────
@Composable
private fun SendBar(
    text: String,
    onTextChange: (String) -> Unit,
    isShare: Boolean,
    enabled: Boolean,
    doneMode: Boolean = false,
    onSend: () -> Unit,
) {
    // In done mode there is no caption field, so the callers' caption stays empty.
    if (doneMode) {
        // Only a right-aligned "Done" button, no caption field
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.End) {
            Btn("Done", onSend, icon = Ic.check, enabled = enabled)
        }
        return
    }
    // imePadding lifts the caption field above the keyboard.
    Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.14f))
                .padding(horizontal = 18.dp, vertical = 14.dp)
        ) {
            // The placeholder sits beneath the field in the same Box and shows only while the text
            // is empty.
            if (text.isEmpty()) {
                Text("Add a caption\u2026", color = Color.White.copy(alpha = 0.6f), style = T.body)
            }
            BasicTextField(
                value = text,
                onValueChange = { onTextChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = T.body.copy(color = Color.White),
                maxLines = 3,
                cursorBrush = SolidColor(Color.White),
            )
        }
        Spacer(Modifier.width(10.dp))
        // "Share" is used for stories and "Send" for everything else.
        Btn(if (isShare) "Share" else "Send", onSend, icon = Ic.send, enabled = enabled)
    }
}

// ---------------- Free-aspect crop overlay (draga os cantos / move a caixa) -----

// Drag modes are edge flags (1 left, 2 top, 4 right, 8 bottom, combined at corners);
// 16 moves the whole box. The rect is kept in 0..1 fractions of the overlay size.
@Composable
private fun FreeCropBox(rect: Rect, onCut: (Rect) -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture lambdas read the latest rect through this
    // updated state.
    val now by rememberUpdatedState(rect)
    Canvas(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // The grab distance around each edge, in pixels.
            val touch = 28.dp.toPx()
            // Set on drag start and read for every move until the next drag starts; 0 means the
            // touch grabbed nothing.
            var dragMode = 0
            // Example for a 1000x1000 overlay with rect 0.1..0.9: a touch at (110, 500) grabs the
            // left edge (1), and one at (905, 95) grabs right and top (4 | 2 = 6). A touch inside
            // away from any edge moves the box (16).
            detectDragGestures(
                onDragStart = { p ->
                    val r = now
                    val left = r.left * size.width; val top = r.top * size.height
                    val right = r.right * size.width; val bot = r.bottom * size.height
                    var mode = 0
                    if (abs(p.x - left) < touch && p.y in (top - touch)..(bot + touch)) mode = 1
                    if (abs(p.x - right) < touch && p.y in (top - touch)..(bot + touch)) mode = mode or 4
                    if (abs(p.y - top) < touch && p.x in (left - touch)..(right + touch)) mode = mode or 2
                    if (abs(p.y - bot) < touch && p.x in (left - touch)..(right + touch)) mode = mode or 8
                    if (mode == 0 && p.x in left..right && p.y in top..bot) mode = 16
                    dragMode = mode
                },
                onDrag = { ch, Offset ->
                    ch.consume()
                    val dx = Offset.x / size.width; val dy = Offset.y / size.height
                    val r = now
                    var l = r.left; var t = r.top; var ri = r.right; var bo = r.bottom
                    if (dragMode == 16) {
                        // The move is clamped so the whole box stays within 0..1; with l = 0.1, a
                        // dx of -0.3 becomes -0.1.
                        val mx = dx.coerceIn(-l, 1f - ri); val my = dy.coerceIn(-t, 1f - bo)
                        l += mx; ri += mx; t += my; bo += my
                    } else {
                        // Each edge stays at least 0.08 from its opposite edge; with ri = 0.5,
                        // dragging the left edge to 0.48 stops at 0.42.
                        if (dragMode and 1 != 0) l = (l + dx).coerceIn(0f, ri - 0.08f)
                        if (dragMode and 4 != 0) ri = (ri + dx).coerceIn(l + 0.08f, 1f)
                        if (dragMode and 2 != 0) t = (t + dy).coerceIn(0f, bo - 0.08f)
                        if (dragMode and 8 != 0) bo = (bo + dy).coerceIn(t + 0.08f, 1f)
                    }
                    if (dragMode != 0) onCut(Rect(l, t, ri, bo))
                },
            )
        },
    ) {
        // The drawing uses the rect parameter, so it redraws as soon as the parent passes the new
        // crop.
        val raw = rect
        val l = raw.left * size.width; val t = raw.top * size.height
        val rr = raw.right * size.width; val b = raw.bottom * size.height
        // Dim everything outside the crop, then outline it.
        drawRect(Color.Black.copy(alpha = 0.55f), Offset.Zero, Size(l, size.height))
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(rr, 0f), Size(size.width - rr, size.height))
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(l, 0f), Size(rr - l, t))
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(l, b), Size(rr - l, size.height - b))
        // A white outline, 1.5 dp wide, marks the crop.
        drawRect(Color.White, Offset(l, t), Size(rr - l, b - t), style = Stroke(1.dp.toPx() * 1.5f))
    }
}
