package com.mellarex.app.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** One take of a voice note: AAC in an .m4a file from the microphone. */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** False when the microphone can't be opened. */
    fun start(): Boolean {
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64000)
            r.setOutputFile(f.path)
            r.prepare(); r.start()
            rec = r; file = f; startedAt = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            r.release(); f.delete()
            false
        }
    }

    /** Seconds recorded so far. */
    fun elapsed(): Double = if (rec == null) 0.0 else (System.currentTimeMillis() - startedAt) / 1000.0

    /** The input level now, 0…1. */
    fun level(): Float = (runCatching { rec?.maxAmplitude ?: 0 }.getOrDefault(0) / 32767f).coerceIn(0f, 1f)

    /** Finish the take: its file and length, or null when nothing usable was recorded. */
    fun stop(): Pair<File, Double>? {
        val r = rec ?: return null
        val f = file
        val secs = elapsed()
        rec = null; file = null
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        if (!ok || f == null) { f?.delete(); return null }
        return f to secs
    }

    /** Drop the take. */
    fun cancel() {
        val r = rec ?: return
        rec = null
        runCatching { r.stop() }
        r.release()
        file?.delete(); file = null
    }
}
