package com.mellarex.app.ui.screens

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.mellarex.app.Sfx
import com.mellarex.app.data.Message
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Shrink
import java.io.File
import kotlinx.coroutines.launch

/**
 * Camera for video notes: opens the camera, records, shapes the clip and holds it
 * for review until it is sent or discarded.
 */
class NoteCam(private val ctx: Context) {

    /**
     * Idle → Opening → Recording → Busy → Review → Idle; any failure, cancel or too-short clip
     * returns to Idle.
     */
    enum class Phase { Idle, Opening, Recording, Busy, Review }

    private var owner: LifecycleOwner? = null
    private var provider: ProcessCameraProvider? = null
    private var rec: Recording? = null
    private var raw: File? = null
    private var cancelled = false
    private var stopWanted = false
    private var sendAfter: (() -> Unit)? = null
    private var reviewSecs: Double = 0.0

    var phase by mutableStateOf(Phase.Idle); private set
    var locked by mutableStateOf(false)
    /** Which way the lens points; starts as it was last time. */
    var front by mutableStateOf(lastFront); private set
    /** Recorded length so far, in seconds. */
    var secs by mutableFloatStateOf(0f); private set
    /** The finished clip, waiting to be sent or discarded. */
    var review by mutableStateOf<File?>(null); private set
    val active get() = phase != Phase.Idle
    val live get() = phase == Phase.Opening || phase == Phase.Recording

    /** Shape of the note; starts as it was for the last one sent. */
    var shape by mutableStateOf(lastShape)

    val preview: Preview = Preview.Builder().build()
    private val capture: VideoCapture<Recorder> = VideoCapture.Builder(
        Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
            .build()
    ).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build()

    /** Open the camera and start recording. Does nothing unless idle. */
    fun begin(owner: LifecycleOwner) {
        if (phase != Phase.Idle) return
        this.owner = owner
        locked = false
        secs = 0f
        stopWanted = false
        cancelled = false
        review = null
        phase = Phase.Opening

        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            val p = runCatching { future.get() }.getOrNull()
            // The provider may arrive after the session has already left Opening; it is then
            // ignored.
            if (phase != Phase.Opening) return@addListener
            if (p == null) { fail(); return@addListener }
            provider = p
            if (!bind()) { fail(); return@addListener }
            // Released before the camera was ready: a tap, not a hold.
            if (stopWanted) {
                // A cancel during opening ends quietly, without the hint.
                if (!cancelled) Repo.toast("Hold to record a video message.")
                close()
            } else startRecording()
        }, ContextCompat.getMainExecutor(ctx))
    }

    /** Attach the use cases to the current lens. False if the device can't. */
    private fun bind(): Boolean {
        val p = provider ?: return false
        val lifecycle = owner ?: return false
        return try {
            // A device may lack one facing; fall back to the other.
            val hasFront = runCatching { p.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }.getOrDefault(false)
            val hasBack = runCatching { p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }.getOrDefault(false)
            // If neither lens exists, this leaves front true, binding throws and the call returns
            // false.
            if (front && !hasFront) front = false
            if (!front && !hasBack) front = true
            // Clear earlier bindings so only the chosen lens is attached.
            p.unbindAll()
            val which = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            p.bindToLifecycle(lifecycle, which, preview, capture)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Switch between front and back lens, rebinding if the camera is live. */
    fun flip() {
        front = !front
        lastFront = front
        Sfx.buzz(Sfx.H.Tick)
        // When not live, the flip only changes the lens the next bind will use.
        if (provider == null || !live) return
        if (!bind()) {
            // Rebinding failed: go back to the previous lens.
            front = !front
            lastFront = front
            // The result of this rebind is not checked.
            bind()
        }
    }

    private fun startRecording() {
        val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
        // nanoTime keeps file names distinct between recordings.
        val out = File(dir, "note_${System.nanoTime()}.mp4").also { raw = it }
        try {
            rec = capture.output
                .prepareRecording(ctx, FileOutputOptions.Builder(out).build())
                .withAudioEnabled()
                .asPersistentRecording()
                .start(ContextCompat.getMainExecutor(ctx)) { event ->
                    when (event) {
                        is VideoRecordEvent.Status -> {
                            // Nanoseconds to seconds, e.g. 2_500_000_000 → 2.5.
                            secs = event.recordingStats.recordedDurationNanos / 1e9f
                            // stop() clears rec, so Status events arriving after the stop don't
                            // buzz, toast or stop again.
                            if (secs >= 60f && rec != null) {
                                Sfx.buzz(Sfx.H.Double)
                                Repo.toast("That’s a minute, the longest a video message can be.")
                                stop()
                            }
                        }
                        is VideoRecordEvent.Finalize -> finished(event)
                        else -> { }
                    }
                }
            phase = Phase.Recording
            Sfx.buzz(Sfx.H.Heavy)
        } catch (_: Exception) {
            fail()
        }
    }

    /** Stop the recording; while the camera is still opening, stop as soon as it is ready. */
    fun stop() {
        when (phase) {
            Phase.Opening -> stopWanted = true
            // rec is cleared before stopping so the Status handler sees the recording as ended.
            Phase.Recording -> { phase = Phase.Busy; val r = rec; rec = null; r?.stop() }
            else -> {}
        }
    }

    /** Stop, then call [send] once the clip is ready for review. */
    fun stopAndSend(send: () -> Unit) {
        sendAfter = send
        stop()
    }

    fun cancel() {
        cancelled = true
        when (phase) {
            Phase.Opening -> stopWanted = true
            // While Busy, only the cancelled flag is set; the shaping step checks it and throws
            // the clip away.
            Phase.Recording -> { phase = Phase.Busy; val r = rec; rec = null; r?.stop() }
            Phase.Review -> discard()
            Phase.Busy, Phase.Idle -> { }
        }
    }

    private fun finished(finalize: VideoRecordEvent.Finalize) {
        rec = null
        runCatching { provider?.unbindAll() }
        val file = raw
        val durationSecs = finalize.recordingStats.recordedDurationNanos / 1e9
        // Files under 1000 bytes count as no clip at all.
        if (cancelled || file == null || !file.exists() || file.length() < 1000) {
            file?.delete()
            close()
            return
        }
        // Clips under one second count as a tap, not a hold.
        if (durationSecs < 1.0) {
            file.delete()
            Repo.toast("Hold to record a video message.")
            close()
            return
        }
        // Busy while shaping, so begin, stop and cancel don't start anything new.
        phase = Phase.Busy
        Repo.scope.launch {
            val shaped = runCatching { Shrink.square(ctx, file) }.getOrNull()
            // A cancel that arrived during shaping drops both the raw and the shaped file.
            if (cancelled) {
                shaped?.delete(); file.delete()
                close(); return@launch
            }
            // If shaping failed, the raw clip itself goes to review, so it is kept.
            if (shaped != null) file.delete()
            // Whole seconds, at least 1, e.g. 2.6 → 3.0, 1.2 → 1.0.
            reviewSecs = Math.round(durationSecs).toDouble().coerceAtLeast(1.0)
            review = shaped ?: file
            phase = Phase.Review
            // Cleared before the call, so the pending send runs once.
            sendAfter?.let { sendAfter = null; it() }
        }
    }

    fun send(chat: String, replyTo: Message?) {
        val file = review ?: return
        // Cleared first so a later discard or dispose won't delete the file being sent.
        review = null
        close()
        // Keep the shape for the next note.
        lastShape = shape
        val name = "vnote-${shape}_${System.currentTimeMillis()}.mp4"
        Repo.scope.launch {
            Repo.sendPicked(
                chat, Picked(file, name, "video/mp4", "video"), "", replyTo,
            )
        }
    }

    fun discard() {
        review?.delete()
        review = null
        close()
    }

    private fun fail() {
        raw?.delete()
        Repo.toast("Couldn’t open the camera.")
        close()
    }

    private fun close() {
        // Any send waiting on the clip is dropped with the session.
        sendAfter = null
        runCatching { provider?.unbindAll() }
        locked = false
        phase = Phase.Idle
    }

    fun dispose() {
        // In Review, cancel already discards the clip; the lines below cover the other phases.
        cancel()
        review?.delete()
        review = null
        runCatching { provider?.unbindAll() }
    }

    companion object {
        // Lens and shape last used, shared across instances.
        private var lastFront = true
        private var lastShape = "square"
    }
}
