package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fixed crop aspect ratios (width / height) offered by the crop tool. */
private val RATIOS = listOf("Post" to 4f / 5f, "Square" to 1f, "Story" to 9f / 16f, "Wide" to 16f / 9f)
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
    LaunchedEffect(picked) {
        loaded = withContext(Dispatchers.IO) { loadBitmap(picked) }
        // A failed decode closes the editor instead of leaving the spinner up.
        if (loaded == null) { Repo.toast("Couldn’t open that photo."); Nav.overlay.value = null }
    }
    // Until decoding finishes, only the spinner is composed and none of the state below exists.
    val base = loaded ?: run { Spinner(Color.White, 32.dp); return }

    // Keyed on the decoded bitmap so a new photo drops any rotation; rotate replaces the value in
    // place.
    val bmp = remember(base) { mutableStateOf(base) }
    // Not keyed on the photo, so the chosen ratio carries over to a new one.
    var ratio by remember { mutableFloatStateOf(-1f) }    // <0 free drag, >0 fixed w:h
    var crop by remember(base) { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }
    val freeDrag = ratio < 0f
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var tool by remember { mutableStateOf("crop") }            // crop | draw | text
    var inkColor by remember { mutableStateOf(INKS[2]) }
    // Freehand strokes in frame pixels, each with its own color.
    val strokes = remember { mutableStateListOf<Pair<List<Offset>, Color>>() }
    val textItems = remember { mutableStateListOf<TextItem>() }        // placed text stamps (move/remove)
    var editing by remember { mutableStateOf<String?>(null) }          // text being typed; null when closed
    var caption by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }  // frame size in px
    // Story music: only the story target shows the picker.
    var music by remember { mutableStateOf<StoryMusic?>(null) }
    var showMusicPicker by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The shown aspect: the fixed ratio, or the photo's own while free.
    val a = if (ratio > 0f) ratio else (bmp.value.width.toFloat() / bmp.value.height)

    // Drops the last text stamp in the text tool, otherwise the last stroke.
    fun undo() {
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
            IconBtn(Ic.undo, { undo() }, tint = Color.White, bg = Color.White.copy(alpha = .12f), contentDescription = "Undo")
            Spacer(Modifier.width(8.dp))
            IconBtn(
                Ic.rotate,
                {
                    // Turn the photo a quarter and start over on it.
                    val b = bmp.value
                    // A quarter turn swaps width and height, so the shown aspect a changes.
                    // Strokes and text are in frame coordinates of the old orientation, so they
                    // are cleared.
                    bmp.value = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(90f) }, true)
                    crop = Rect(0f, 0f, 1f, 1f)
                    zoom = 1f
                    pan = Offset.Zero
                    strokes.clear()
                    textItems.clear()
                },
                tint = Color.White, bg = Color.White.copy(alpha = .12f), contentDescription = "Rotate",
            )
            Spacer(Modifier.width(8.dp))
            // Picking the text tool opens the entry with an empty string, even when it is already
            // selected. Any other tool closes it.
            listOf("crop" to Ic.crop, "draw" to Ic.pencil, "text" to Ic.text).forEach { (k, ic) ->
                IconBtn(ic, { tool = k; editing = if (k == "text") "" else null }, Modifier.padding(start = 6.dp),
                    tint = if (tool == k) Color.Black else Color.White,
                    bg = if (tool == k) Color.White else Color.White.copy(alpha = .12f), contentDescription = k)
            }
        }

        // Canvas: fills the space between the toolbar and the send bar.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            val photo = bmp.value
            val img = remember(photo) { photo.asImageBitmap() }
            // In free mode the frame takes all the room; otherwise it is sized to the aspect a.
            val frameMod = if (freeDrag) Modifier.fillMaxSize() else Modifier.aspectRatio(a)
            Box(
                frameMod
                    .clip(RoundedCornerShape(12.dp))
                    .onSizeChanged { canvasSize = it }
                    .pointerInput(tool) {
                        when (tool) {
                            // Pinch to zoom and drag to move the photo inside the frame.
                            "crop" -> detectTransformGestures { _, move, scale, _ ->
                                zoom = (zoom * scale).coerceIn(1f, 5f)
                                pan += move
                            }
                            // One finger draws a stroke in the current ink.
                            "draw" -> detectDragGestures(
                                onDragStart = { o -> strokes.add(listOf(o) to inkColor) },
                                onDrag = { change, _ ->
                                    change.consume()
                                    if (strokes.isNotEmpty()) {
                                        val (pts, col) = strokes.last()
                                        // The pair is replaced rather than mutated so the snapshot
                                        // list notifies and the canvas redraws. The point list is
                                        // copied on every move.
                                        strokes[strokes.lastIndex] = (pts + change.position) to col
                                    }
                                },
                            )
                        }
                    },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Crop fractions become a source rectangle. Crop (0,0,1,1) on a 4000x3000
                    // image gives l=0, t=0, w=4000, h=3000. The floor of 1 avoids a zero-size
                    // source.
                    val l = (crop.left * img.width).toInt()
                    val t = (crop.top * img.height).toInt()
                    val w = ((crop.right - crop.left) * img.width).toInt().coerceAtLeast(1)
                    val h = ((crop.bottom - crop.top) * img.height).toInt().coerceAtLeast(1)
                    // Pan and zoom apply only to the photo.
                    withTransform({ translate(pan.x, pan.y); scale(zoom, zoom) }) {
                        drawImage(img, IntOffset(l, t), IntSize(w, h), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                    }
                    // Strokes are drawn outside the transform, so they stay in frame pixels and do
                    // not follow pan or zoom.
                    strokes.forEach { (pts, col) ->
                        val path = Path().apply {
                            pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                        }
                        drawPath(path, col, style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                // Stamps are composables over the canvas, placed by fraction times frame size. The
                // offset moves the text's top-left corner, so x=.5 on a 1000px frame puts its left
                // edge at 500px.
                textItems.forEach { t ->
                    Text(
                        t.text,
                        Modifier
                            .offset { IntOffset((t.x * canvasSize.width).toInt(), (t.y * canvasSize.height).toInt()) }
                            .pointerInput(t.id, tool) {
                                if (tool == "text") detectDragGestures { change, drag ->
                                    change.consume()
                                    // The captured t goes stale once its entry is replaced by
                                    // copy(), so the current entry is looked up by id on every
                                    // move.
                                    val i = textItems.indexOfFirst { it.id == t.id }
                                    // Skips moves before the frame has a size, which would
                                    // otherwise divide by zero.
                                    if (i >= 0 && canvasSize.width > 0 && canvasSize.height > 0) {
                                        val c = textItems[i]
                                        // Pixels become fractions: a 100px drag on a 1000px frame
                                        // adds 0.1. The clamp keeps the anchor inside the frame,
                                        // though the text can still run past the right or bottom
                                        // edge.
                                        textItems[i] = c.copy(
                                            x = (c.x + drag.x / canvasSize.width).coerceIn(0f, 1f),
                                            y = (c.y + drag.y / canvasSize.height).coerceIn(0f, 1f),
                                        )
                                    }
                                }
                            }
                            .pointerInput(t.id, tool) {
                                // A separate detector handles long press so it does not compete
                                // with the drag handler.
                                if (tool == "text") detectTapGestures(onLongPress = { textItems.removeAll { it.id == t.id } })
                            },
                        color = t.color,
                        fontSize = (24 * t.size).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        if (tool == "crop") {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // "Free" is -1, the same as the initial ratio, so it starts highlighted.
                items(listOf("Free" to -1f) + RATIOS) { (label, r) ->
                    val on = ratio == r
                    // Choosing any ratio resets crop, zoom and pan, but keeps strokes and text.
                    Text(
                        label,
                        Modifier
                            .clip(CircleShape)
                            .background(if (on) Color.White else Color.White.copy(alpha = .12f))
                            .press { ratio = r; crop = Rect(0f, 0f, 1f, 1f); zoom = 1f; pan = Offset.Zero }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (on) Color.Black else Color.White,
                        style = T.tiny,
                    )
                }
            }
        } else {
            // The ink row serves both the draw and text tools.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)) {
                INKS.forEach { c ->
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(c)
                            .border(3.dp, if (inkColor == c) Color.White else Color.Transparent, CircleShape)
                            .press(scale = 0.8f) { inkColor = c },
                    )
                }
            }
        }
        if (tool == "draw") {
            Text(
                "Draw with your finger",
                Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                color = Color.White.copy(alpha = .6f), style = T.tiny,
            )
        }
        if (tool == "text") {
            Text(
                "Drag text to move it, hold to remove",
                Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                color = Color.White.copy(alpha = .6f), style = T.tiny,
            )
        }
        if (target.story) {
            StoryMusicBar(music, 15.0, showMusicPicker, { showMusicPicker = it }, { music = it })
        }
        SendBar(caption, { caption = it }, target.story, sending, target.onDone != null) {
            // The flag ignores taps while a send is running.
            if (!sending) {
                sending = true
                scope.launch {
                    // Lists are copied with toList, so edits made while sending do not change what
                    // is sent. Strokes and pan are in frame pixels, and canvasSize is the frame
                    // they refer to.
                    sendEdited(
                        picked, target, bmp.value, crop, a, freeDrag, zoom, pan, canvasSize,
                        strokes.toList(), textItems.toList(), caption, music,
                    )
                    sending = false
                }
            }
        }
    }

    // Text entry: typed in the current ink, placed on the photo when done.
    AnimatedVisibility(editing != null, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = .6f)).statusBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The fallback covers the fade-out, when the content is still shown after editing
                // turns null.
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
                            // Blank or whitespace-only input adds nothing, but the entry closes
                            // either way. New stamps start anchored at the frame center.
                            val typed = editing?.trim()
                            if (!typed.isNullOrEmpty()) {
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
