/*
 * Shows a photo edit in Compose and bakes the same edit into a JPEG. photoEditorContent sizes a
 * frame to the photo's aspect and records that size. It draws the bitmap under zoom and pan, pen
 * strokes and draggable text labels, and a crop box in crop mode. render replays the same layers
 * at output resolution in the same order, then crops and writes the file. Stroke points, label
 * positions and the crop rect are stored as 0..1 fractions, so both surfaces map them with their
 * own size. Pan and label box width are in preview pixels, so render needs the recorded preview
 * size to rescale them.
 */
package com.mellarex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.mellarex.app.data.Repo
import java.io.File
import android.graphics.Color as AndroidColor
import android.graphics.Path as AndroidPath
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Seven fixed colours, each fully opaque, with white first.
 */
private val INKS = listOf(
    Color.White, Color(0xFF111111), Color(0xFFFF4D3D), Color(0xFFFFC23D),
    Color(0xFF3DDC97), Color(0xFF4D7CFF), Color(0xFFB45CFF)
)

/** Crop aspect presets as width / height. */
private val SHAPES = listOf(
    "Free" to -1f, "Original" to 0f, "Square" to 1f,
    "Portrait" to 0.8f, "Wide" to 1.7777778f, "Tall" to 0.5625f
)

/** Dims everything outside the normalized [crop] rect and draws its frame, thirds grid and corner handles. */
private fun DrawScope.drawCropBox(crop: Rect) {
    // Crop edges are fractions, so they become pixels by scaling; for example, left 0.1 on a
    // 1000px canvas gives l = 100.
    val l = crop.left * size.width
    val t = crop.top * size.height
    val r = crop.right * size.width
    val b = crop.bottom * size.height
    val dim = Color.Black.copy(alpha = 0.55f)
    // The top and bottom bands span the full width, while the side bands cover only t..b, so no
    // area is dimmed twice and the alpha never stacks.
    drawRect(dim, Offset.Zero, Size(size.width, t))
    drawRect(dim, Offset(0f, b), Size(size.width, size.height - b))
    drawRect(dim, Offset(0f, t), Size(l, b - t))
    drawRect(dim, Offset(r, t), Size(size.width - r, b - t))
    val w = r - l
    val h = b - t
    drawRect(Color.White, Offset(l, t), Size(w, h), style = Stroke(Dp(1.5f).toPx()))
    // i takes 1 and 2, which puts guide lines at one third and two thirds of the box.
    for (i in 1 until 3) {
        val x = l + w * i / 3f
        val y = t + i * h / 3f
        drawLine(Color.White.copy(alpha = 0.35f), Offset(x, t), Offset(x, b), 1f)
        drawLine(Color.White.copy(alpha = 0.35f), Offset(l, y), Offset(r, y), 1f)
    }
    // The arm length and thickness are given in dp and converted to px, so handles keep the same
    // physical size on any density.
    val arm = Dp(20f).toPx()
    val thick = Dp(4f).toPx()
    // each corner with the direction its handle arms point inwards
    val corners = listOf(
        Offset(l, t) to Offset(1f, 1f),
        Offset(r, t) to Offset(-1f, 1f),
        Offset(l, b) to Offset(1f, -1f),
        Offset(r, b) to Offset(-1f, -1f)
    )
    for ((corner, dir) in corners) {
        // Each corner draws one horizontal and one vertical arm, with the sign of dir pointing
        // them inward; for the top-right corner (-1, 1) they run left and down.
        drawLine(Color.White, corner, Offset(corner.x + dir.x * arm, corner.y), thick, StrokeCap.Round)
        drawLine(Color.White, corner, Offset(corner.x, corner.y + dir.y * arm), thick, StrokeCap.Round)
    }
}

/**
 * One scale drives both axes so the photo keeps its aspect, and the translation is in preview
 * pixels.
 */
private fun GraphicsLayerScope.applyPhotoTransform(scale: MutableFloatState, offset: MutableState<Offset>) {
    scaleX = scale.floatValue
    scaleY = scale.floatValue
    translationX = offset.value.x
    translationY = offset.value.y
}

/** Draws the markup strokes, whose points are normalized to the canvas size. */
private fun DrawScope.drawStrokes(strokes: SnapshotStateList<Stroke2>) {
    // Each stroke gets a fresh path, with points mapped to pixels, and the width is 1.2% of canvas
    // width, the same fraction render uses.
    for (s in strokes) {
        val path = Path()
        s.points.forEachIndexed { i, pt ->
            if (i == 0) path.moveTo(pt.x * size.width, pt.y * size.height)
            else path.lineTo(pt.x * size.width, pt.y * size.height)
        }
        drawPath(
            path, s.color,
            style = Stroke(size.width * 0.012f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/** Bake the finished edit (markup + crop) to a JPEG in the cache dir. Renders at up to 1920px
 *  on the longest side, on a white background. */
private fun render(
    src: Bitmap, outputScale: Float, photoScale: Float, photoOffset: Offset, previewSize: IntSize,
    strokes: List<Stroke2>, labels: List<Label>, crop: Rect?
): File {
    // The longest side is capped at 1920 but never upscaled: a 4000x3000 source gives 1920, while
    // an 800x600 source gives 800.
    val longestSide = 1920
    val longest = min(longestSide, max(src.width, src.height))
    // outputScale acts as width/height. With longest 1920, a value of 1.5 gives 1920x1280 and 0.8
    // gives 1536x1920.
    val outW = if (outputScale >= 1f) longest else (longest * outputScale).roundToInt()
    val outH = if (outputScale >= 1f) (longest / outputScale).roundToInt() else longest
    var out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(AndroidColor.WHITE)
    val previewWidthPx = previewSize.width
    // Converts preview pixels to output pixels; with a 960px preview and a 1920px output it is 2,
    // so a 10px pan becomes 20px. When the preview size is still 0, it falls back to 1.
    val previewScale = if (previewWidthPx > 0) outW.toFloat() / previewWidthPx.toFloat() else 1f
    val W = outW.toFloat(); val H = outH.toFloat()

    // 1) photo, scaled to fill the output surface and shifted by the preview pan
    val fitScale = maxOf(W / src.width, H / src.height)
    // The order matters: centring on the origin first makes the zoom scale about the photo centre,
    // not its corner. fitScale is the larger ratio, so the photo covers the frame the way
    // ContentScale.Crop does; for a 4000x3000 source into 1920x1280 it is 0.48, and the vertical
    // overflow is cut off.
    val mat = Matrix()
    mat.postTranslate(-src.width / 2f, -src.height / 2f)
    mat.postScale(fitScale * photoScale, fitScale * photoScale)
    mat.postTranslate(W / 2f + photoOffset.x * previewScale, H / 2f + photoOffset.y * previewScale)
    canvas.drawBitmap(src, mat, Paint(Paint.FILTER_BITMAP_FLAG))

    // 2) strokes
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
    // Matches the preview's stroke width of 1.2% of the frame width.
    p.strokeWidth = W * 0.012f
    for (s in strokes) {
        p.color = s.color.toArgb()
        val path = AndroidPath()
        s.points.forEachIndexed { i, pt -> if (i == 0) path.moveTo(pt.x * W, pt.y * H) else path.lineTo(pt.x * W, pt.y * H) }
        canvas.drawPath(path, p)
    }

    // 3) labels — wrapped, centred text via StaticLayout
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // This 5.5% of width is the same fraction the preview uses for its font size.
        textSize = W * 0.055f; typeface = Typeface.DEFAULT_BOLD
    }
    // Scales the preview's 600px label box to output pixels; a 1000px preview and W = 1920 give
    // 1152. The coerceAtLeast calls avoid dividing by zero and passing a zero layout width.
    val layoutWidth = (600f / previewWidthPx.coerceAtLeast(1) * W).roundToInt().coerceAtLeast(1)
    for (l in labels) {
        textPaint.color = l.color.toArgb()
        val sl = StaticLayout.Builder.obtain(l.text, 0, l.text.length, textPaint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        canvas.save()
        // Centres the box horizontally on the label x and lifts it by 0.6 of the text size.
        canvas.translate(l.x * W - layoutWidth / 2f, l.y * H - textPaint.textSize * 0.6f)
        sl.draw(canvas); canvas.restore()
    }

    // 4) apply the crop (normalized → pixels of the finished frame)
    if (crop != null && (crop.left > 0.001f || crop.top > 0.001f || crop.right < 0.999f || crop.bottom < 0.999f)) {
        // Cropping is skipped unless some edge moves in by more than 0.1%. The clamps keep the
        // rect inside the bitmap with a width and height of at least 1; for example, crop
        // 0.25..0.75 on 1920 gives l = 480 and rw = 960.
        val l = (crop.left * W).roundToInt().coerceIn(0, outW - 1)
        val t = (crop.top * H).roundToInt().coerceIn(0, outH - 1)
        val rw = ((crop.right - crop.left) * W).roundToInt().coerceIn(1, outW - l)
        val rh = ((crop.bottom - crop.top) * H).roundToInt().coerceIn(1, outH - t)
        out = Bitmap.createBitmap(out, l, t, rw, rh)
    }
    // Each export gets its own nanoTime name under cacheDir/shared. The white background matters
    // because JPEG has no alpha.
    val tmp = File(Repo.app.cacheDir, "shared")
    tmp.mkdirs()
    val file = File(tmp, "edit_${System.nanoTime()}.jpg")
    // use closes the stream even if compress throws.
    file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/**
 * Subtracting 300 centres the 600px-wide text box on x, and subtracting 40 raises the box above y.
 */
private fun Density.labelOffset(l: Label, previewSize: MutableState<IntSize>): IntOffset {
    // Places the label's text box around its normalized (x, y) point in the preview.
    return IntOffset(
        (l.x * previewSize.value.width).roundToInt() - 300,
        (l.y * previewSize.value.height).roundToInt() - 40
    )
}

@Composable
private fun BoxWithConstraintsScope.photoEditorContent(
    fitAspect: Float,
    fill: Boolean,
    fitSize: MutableState<IntSize>,
    mode: MutableState<String>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    strokes: SnapshotStateList<Stroke2>,
    penRef: MutableState<Offset>,
    labels: SnapshotStateList<Label>,
    crop: MutableState<Rect>,
    flat: MutableState<Bitmap>,
) {
    val aspect = fitAspect
    // Compares the container aspect with the photo aspect. For a 400x800dp container and aspect
    // 0.75, 0.5 is less than 0.75, so the frame fills the width at 400x533dp.
    val frameMod = if (maxWidth / maxHeight > aspect)
        Modifier.fillMaxSize().aspectRatio(aspect, matchHeightConstraintsFirst = true)
    else
        Modifier.fillMaxWidth().aspectRatio(aspect, matchHeightConstraintsFirst = false)
    // clipToBounds keeps the zoomed photo inside the frame. Keying pointerInput on mode and fill
    // restarts the gesture handler whenever the tool changes.
    Box(frameMod.clipToBounds()
        .onSizeChanged { recordSize(fitSize, it) }
        .border(1.dp, Color.White.copy(alpha = 0.4f))
        .pointerInput(mode.value, fill) { photoPointerHandler(fill, mode, zoom, pan, strokes, penRef) }
    ) {
        // ContentScale.Crop mirrors render's cover scaling, so the preview and the export frame
        // the photo alike.
        Image(
            bitmap = flat.value.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { imageLayer(zoom, pan, this) },
            contentScale = ContentScale.Crop,
        )
        // Pen strokes on top of the photo.
        Canvas(Modifier.fillMaxSize()) { drawStrokes(strokes) }
        // Text labels; font size follows the frame width.
        val editorDensity = LocalDensity.current
        labels.forEachIndexed { i, lb ->
            val labelColor = lb.color
            val labelText = lb.text
            // The font size derives from the recorded frame width in pixels divided by density,
            // tracking the 5.5% fraction render uses.
            Text(
                labelText,
                color = labelColor,
                fontSize = (fitSize.value.width * 0.055f / editorDensity.density).sp,
                fontWeight = FontWeight(800),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .offset { labelOffset(lb, fitSize) }
                    .width(editorDensity.run { 600.toDp() })
                    .pointerInput(i) {
                        // A drag accumulates deltas into the label's offset. On release, the label
                        // is removed if it sits below 62% of the height and in the left or right
                        // 30%; for a 1000x1600 frame that means y > 992 and x < 300 or x > 700.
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
            // The box is shown only when fill is true and the mode is crop, and every change goes
            // through cropChanged into the crop state.
            FreeCropBox(crop.value) { cropChanged(crop, it) }
        }
    }
}
