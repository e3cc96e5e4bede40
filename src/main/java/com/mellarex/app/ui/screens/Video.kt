package com.mellarex.app.ui.screens

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.TextureView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.mellarex.app.data.Api
import com.mellarex.app.data.MediaCache
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Spinner
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A player for [src] (a server URL, through MediaCache, or a file URI), started at once and released with the composition. */
@Composable
fun rememberPlayer(src: String, loop: Boolean = false): ExoPlayer {
    val ctx = LocalContext.current
    val player = remember(src) {
        MediaCache.player(ctx).apply {
            setMediaItem(MediaItem.fromUri(src))
            repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

/** The player's picture: fitted to its own shape, or cropped to fill when [scaleCrop]. */
@Composable
fun PlayerSurface(player: ExoPlayer, modifier: Modifier = Modifier, scaleCrop: Boolean = false) {
    var size by remember(player) { mutableStateOf(player.videoSize) }
    DisposableEffect(player) {
        val l = object : Player.Listener { override fun onVideoSizeChanged(v: VideoSize) { size = v } }
        player.addListener(l)
        onDispose { player.removeListener(l) }
    }
    val ratio = if (size.width > 0 && size.height > 0) size.width * size.pixelWidthHeightRatio / size.height else 0f
    Box(modifier, contentAlignment = Alignment.Center) {
        key(player) {
        AndroidView(
            factory = { TextureView(it).also { v -> player.setVideoTextureView(v) } },
            modifier = when {
                ratio <= 0f -> Modifier.fillMaxSize()
                scaleCrop -> Modifier.clipToBounds().layout { m, c ->
                    val w = c.maxWidth
                    val h = c.maxHeight
                    val (cw, ch) = if (w / ratio >= h) w to (w / ratio).roundToInt() else (h * ratio).roundToInt() to h
                    val p = m.measure(Constraints.fixed(cw, ch))
                    layout(w, h) { p.place((w - cw) / 2, (h - ch) / 2) }
                }
                else -> Modifier.aspectRatio(ratio)
            },
            onRelease = { player.clearVideoTextureView(it) },
        )
        }
    }
}

/** A spinner while the player is buffering. */
@Composable
fun LoadState(player: ExoPlayer, modifier: Modifier = Modifier) {
    var buffering by remember(player) { mutableStateOf(player.playbackState == Player.STATE_BUFFERING) }
    DisposableEffect(player) {
        val l = object : Player.Listener { override fun onPlaybackStateChanged(s: Int) { buffering = s == Player.STATE_BUFFERING } }
        player.addListener(l)
        onDispose { player.removeListener(l) }
    }
    if (buffering) Box(modifier, contentAlignment = Alignment.Center) { Spinner(Color.White) }
}

/**
 * A video playing [loopFrom]…[loopTo] seconds (the whole clip when [loopTo] is 0) while [playing]. At the end it calls
 * [onEnded], or loops when there is none; [onProgress] gets the share played, 0…1. [muted] or [overlayMusic] (a song
 * plays over it) silence its own sound.
 */
@Composable
fun Video(
    url: String,
    modifier: Modifier = Modifier,
    loopFrom: Double = 0.0,
    loopTo: Double = 0.0,
    playing: Boolean = true,
    muted: Boolean = false,
    overlayMusic: Boolean = false,
    onProgress: (Float) -> Unit = {},
    onEnded: (() -> Unit)? = null,
) {
    val player = rememberPlayer(url)
    LaunchedEffect(player, muted, overlayMusic) { player.volume = if (muted || overlayMusic) 0f else 1f }
    LaunchedEffect(player, playing) { player.playWhenReady = playing }
    LaunchedEffect(player, loopFrom, loopTo) {
        player.seekTo((loopFrom * 1000).toLong())
        while (true) {
            val end = if (loopTo > loopFrom) (loopTo * 1000).toLong() else player.duration
            val from = (loopFrom * 1000).toLong()
            if (end > from) {
                val at = player.currentPosition
                onProgress(((at - from).toFloat() / (end - from)).coerceIn(0f, 1f))
                if (at >= end || player.playbackState == Player.STATE_ENDED) {
                    if (onEnded != null) { onEnded(); return@LaunchedEffect }
                    player.seekTo(from); player.play()
                }
            }
            delay(50)
        }
    }
    Box(modifier) {
        PlayerSurface(player, Modifier.fillMaxSize())
        LoadState(player, Modifier.fillMaxSize())
    }
}

/** A video playing in its chat bubble, [start]…[end]; it stops at the end, a tap opens it full screen through [onExpand]. */
@Composable
fun InlineVideo(src: String, start: Double, end: Double, modifier: Modifier = Modifier, onExpand: () -> Unit) {
    Box(modifier.pointerInput(Unit) { detectTapGestures { onExpand() } }) {
        Video(src, Modifier.fillMaxSize(), start, end, onEnded = { Inline.playing.value = null })
    }
}

/** The media viewer's video: plays [start]…[end], a tap calls [onTap], the button pauses; [onSave] adds a save button. */
@Composable
fun FullVideo(src: String, start: Double, end: Double, onSave: (() -> Unit)?, onTap: () -> Unit) {
    var playing by remember { mutableStateOf(true) }
    var progress by remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onTap() } }) {
        Video(src, Modifier.fillMaxSize(), start, end, playing, onProgress = { progress = it })
        Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp)) {
            IconBtn(if (playing) Ic.pause else Ic.play, { playing = !playing }, tint = Color.White, bg = Color.White.copy(0.14f),
                contentDescription = if (playing) "Pause" else "Play")
        }
        if (onSave != null) Box(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(24.dp)) {
            IconBtn(Ic.download, onSave, tint = Color.White, bg = Color.White.copy(0.14f), contentDescription = "Save")
        }
    }
}

/** Save a message's photo, video or file to the phone's Pictures, Movies or Downloads. */
fun saveToPhone(ctx: Context, m: Message) {
    val ref = m.file ?: return
    // Before Android 10 the public folders are written directly, which takes the storage permission.
    if (Build.VERSION.SDK_INT < 29 && !Perms.has(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        return Perms.ask(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { saveToPhone(ctx, m) }
    Repo.scope.launch {
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                val src = File(ref.local).takeIf { ref.local.isNotEmpty() && it.exists() }
                    ?: File(ctx.cacheDir, "save-${ref.id}").also { if (!it.exists()) Api.download(Api.fileUrl(ref.id), it) }
                val (where, dir) = when (m.kind) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                    // The Downloads collection came with Android 10.
                    else -> (if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI else null) to Environment.DIRECTORY_DOWNLOADS
                }
                if (Build.VERSION.SDK_INT < 29) {
                    // No relative path before Android 10 either: the file is copied into the folder (a
                    // name already there gets the file's id in front) and handed to the media scanner.
                    @Suppress("DEPRECATION") val folder = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
                    val out = File(folder, ref.name.ifEmpty { ref.id }).takeIf { !it.exists() } ?: File(folder, "${ref.id}-${ref.name}")
                    src.copyTo(out, overwrite = true)
                    MediaScannerConnection.scanFile(ctx, arrayOf(out.path), arrayOf(ref.type), null)
                    return@withContext
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, ref.name.ifEmpty { ref.id })
                    put(MediaStore.MediaColumns.MIME_TYPE, ref.type)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                }
                val uri: Uri = ctx.contentResolver.insert(where!!, values)!!
                try {
                    ctx.contentResolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
                } catch (e: Throwable) {
                    ctx.contentResolver.delete(uri, null, null)
                    throw e
                }
            }
        }.isSuccess
        Repo.toast(if (ok) "Saved to your phone" else "Couldn’t save it.")
    }
}
