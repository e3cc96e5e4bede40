package com.mellarex.app.ui.screens

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaPlayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mellarex.app.data.VoiceRecorder

import java.io.File
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The note's recording: the clips captured this session, joined into one
 *  .m4a only when there's something to keep or play. */
class VoiceDraft(private val ctx: Context) {
    private var rec: VoiceRecorder? = null
    val clips = mutableStateListOf<Pair<File, Double>>()
    /** This recording's meter readings. */
    val levels = mutableStateListOf<Float>()
    private var levelsAtStart = 0
    /** Working .m4a — the join of the clips; deleted when its inputs change. */
    private var joined: File? = null
    var live by mutableFloatStateOf(0f); private set
    var recording by mutableStateOf(false); private set
    val active: Boolean get() = recording || clips.isNotEmpty()
    val total: Double get() = clips.sumOf { it.second } + if (recording) live.toDouble() else 0.0

    /** Begin a new segment. False if the recorder couldn't start. */
    fun start(): Boolean {
        // A new segment will change the joined file, so any player built on the old one is
        // released.
        stopPreview(); VoicePlayer.stop()
        val r = VoiceRecorder(ctx)
        if (!r.start()) return false
        rec = r; recording = true; live = 0f
        // Marks where this segment's readings begin, so a dropped take can remove only its own.
        levelsAtStart = levels.size
        return true
    }

    /** Sample the open segment's elapsed time and level. */
    fun tick() { rec?.let { live = it.elapsed().toFloat(); levels.add(it.level()) } }

    /** Finalize the open segment (too-short takes are dropped). */
    fun pause(): Boolean {
        val r = rec ?: return false
        rec = null; recording = false
        val seg = r.stop()
        if (seg != null && seg.second >= 0.35) {
            if (clips.none { it.first == joined }) joined?.delete()
            clips.add(seg); joined = null; return true
        }
        seg?.first?.delete()
        // Drops the meter readings taken during the rejected take, restoring the list to its
        // length at start().
        while (levels.size > levelsAtStart) levels.removeAt(levels.lastIndex)
        return false
    }

    /** The joined .m4a — the single clip itself when there's only one;
     *  joined on the IO dispatcher when there are several. */
    suspend fun file(): File? {
        joined?.let { return it }
        val j = withContext(Dispatchers.IO) { join(clips.map { it.first }) } ?: return null
        joined = j; return j
    }

    // ------------------------------------------------------------ preview

    private var mp: MediaPlayer? = null
    var playing by mutableStateOf(false); private set
    var played by mutableFloatStateOf(0f); private set

    suspend fun togglePreview() {
        if (playing) { mp?.pause(); playing = false; return }
        val f = file() ?: return
        val p = mp ?: MediaPlayer().apply {
            setDataSource(f.path); prepare()
            setOnCompletionListener { playing = false; played = 0f; seekTo(0) }
        }.also { mp = it }
        p.start(); playing = true
        // Polls progress every 50 ms; pause, completion or stopPreview() ends the loop.
        while (playing) {
            val x = mp ?: break
            // The duration check avoids dividing by zero before the length is known.
            if (x.duration > 0) played = x.currentPosition.toFloat() / x.duration
            delay(50)
        }
    }

    fun stopPreview() { mp?.release(); mp = null; playing = false; played = 0f }

    // ------------------------------------------------------------ lifecycle

    /** Pause anything open and hand over the joined file + duration; clears
     *  the draft. */
    suspend fun take(): Pair<File, Double>? {
        // Finalizes the open segment so it is counted; a too-short one is dropped.
        if (recording) pause()
        val f = file() ?: return null
        val dur = clips.sumOf { it.second }
        stopPreview()
        // Skips the handed-over file, which is the clip itself when there was only one.
        clips.filter { it.first != f }.forEach { it.first.delete() }
        clips.clear(); levels.clear(); joined = null
        return f to dur
    }

    fun discard() {
        rec?.cancel(); rec = null; recording = false; stopPreview()
        clips.forEach { it.first.delete() }; clips.clear(); levels.clear()
        joined?.delete(); joined = null
    }

    /** Join by re-muxing the already-encoded audio — no decode/encode.
     *  Null if any clip won't read. */
    private fun join(files: List<File>): File? {
        if (files.isEmpty()) return null
        // A single clip is returned as is, not copied, so the joined file can be a clip's own
        // file.
        if (files.size == 1) return files[0]
        val out = File(files[0].parentFile, "voice_${System.currentTimeMillis()}_all.m4a")
        return runCatching {
            val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var track = -1; var offset = 0L
            val buf = ByteBuffer.allocate(512 * 1024)
            val info = MediaCodec.BufferInfo()
            for (f in files) {
                val ex = MediaExtractor(); ex.setDataSource(f.path)
                // With no audio track, first() throws; runCatching then deletes the partial output
                // and returns null.
                val idx = (0 until ex.trackCount).first {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
                ex.selectTrack(idx)
                // The track and format come from the first clip only, and the muxer is started
                // once; later clips are written into that same track.
                if (track < 0) { track = muxer.addTrack(ex.getTrackFormat(idx)); muxer.start() }
                var tail = 0L
                while (true) {
                    val n = ex.readSampleData(buf, 0); if (n < 0) break
                    tail = ex.sampleTime
                    info.set(0, n, tail + offset, if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(track, buf, info); ex.advance()
                }
                // Each clip's timestamps are shifted past the previous clip's last sample plus one
                // frame; a clip ending at 2,000,000 µs makes the next start at 2,023,220 µs.
                offset += tail + 23220 // ≈ one 1024-sample AAC frame at 44.1 kHz, in µs
                ex.release()
            }
            muxer.stop(); muxer.release(); out
        }.getOrElse { out.delete(); null }
    }
}
