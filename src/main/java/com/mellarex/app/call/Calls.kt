package com.mellarex.app.call

import android.content.Intent
import android.media.projection.MediaProjection
import com.mellarex.app.Sfx
import com.mellarex.app.data.Repo
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper

/** Call control, including screen sharing into a live call over WebRTC. */
object Calls {
    /** Stream the screen into the live call, using the granted MediaProjection [permission]. */
    suspend fun startScreenShare(permission: Intent, pc: PeerConnection) {
        // Screen sharing waits 350 ms before setting up capture.
        delay(350)
        try {
            val factory = Rtc.factory(ctx)
            val source = factory.createVideoSource(true)   // isScreencast
            val helper = SurfaceTextureHelper.create("screen", Rtc.egl.eglBaseContext)
            val cap = ScreenCapturerAndroid(permission, object : MediaProjection.Callback() {
                override fun onStop() {
                    // The projection can be stopped from outside the app, so teardown is posted to
                    // the main dispatcher.
                    Repo.scope.launch(Dispatchers.Main) { stopScreenShare() }
                }
            })
            cap.initialize(helper, ctx, source.capturerObserver)
            // Capture at the screen's own aspect, scaled so the long side is 1280 and both sides are even.
            val dm = ctx.resources.displayMetrics
            val longSide = 1280
            // coerceAtLeast(1) prevents division by zero if display metrics report zero size.
            val sc = longSide.toFloat() / max(dm.widthPixels, dm.heightPixels).coerceAtLeast(1)
            // Rounding down to even keeps both sides even. For example, 720x1600 gives sc 0.8 and
            // a 576x1280 capture.
            val w = ((dm.widthPixels * sc).toInt() / 2) * 2
            val h = ((dm.heightPixels * sc).toInt() / 2) * 2
            cap.startCapture(w, h, 15)
            val track = factory.createVideoTrack("screen${System.nanoTime()}", source)
            // These fields are set only after capture has started.
            screenCap = cap; screenTrack = track; screenSource = source; screenHelper = helper
            // Prefer replacing the track of an existing video sender; otherwise add a
            // new sender and renegotiate.
            val sender = pc.senders.firstOrNull { it.track()?.kind() == "video" }
            if (sender != null) {
                cameraTrackBefore = sender.track()
                // With false, the sender does not take ownership of the screen track.
                sender.setTrack(track, false)
            } else {
                addedSender = pc.addTrack(track, listOf("s0"))
                // A new sender changes the session description, so the peer must get a new offer.
                renegotiate()
            }
            patch { it.copy(sharing = true, local = track) }
            Sfx.play(Sfx.S.Up, Sfx.H.Click, true)
        } catch (_: Throwable) {
            // Any failure, including mid-setup, goes through stopScreenShare to release whatever
            // was created.
            Repo.toast("Couldn’t share the screen."); stopScreenShare()
        }
    }

    /** If the call is still connecting after 30s, end it. */
    private suspend fun watchConnecting() {
        delay(30_000)
        // A call that has moved past Connecting is left alone.
        if (state.value?.phase == Phase.Connecting) {
            send("end"); finish("Couldn’t connect")
        }
    }
}
