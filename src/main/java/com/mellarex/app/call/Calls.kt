package com.mellarex.app.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.media.projection.MediaProjection
import com.mellarex.app.Notifier
import com.mellarex.app.Sfx
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Repo
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Call control, including screen sharing into a live call over WebRTC. */
object Calls {
    /** The call on screen, if any: null when there is none. */
    val state = MutableStateFlow<CallState?>(null)
    val ctx: Context get() = Repo.app
    var media: Rtc.Local? = null
    var pc: PeerConnection? = null
    /** The caller's offer, held from the ring until it is answered. */
    var offer: JsonElement? = null
    var ringJob: Job? = null
    var ringtone: Ringtone? = null
    /**
     * Set from outside (the activity): asks the system for screen capture and hands on the granted
     * MediaProjection permission.
     */
    var projection: (((Intent) -> Unit) -> Unit)? = null
    private var ringbackTone: ToneGenerator? = null
    /** Candidates that came before the remote description. */
    private val pendingIce = ArrayList<IceCandidate>()
    private var screenCap: ScreenCapturerAndroid? = null
    private var screenTrack: VideoTrack? = null
    private var screenSource: VideoSource? = null
    private var screenHelper: SurfaceTextureHelper? = null
    private var cameraTrackBefore: MediaStreamTrack? = null
    private var addedSender: RtpSender? = null

    fun patch(f: CallState.() -> CallState) = state.update { it?.f() }

    /** A "call" frame about the call on screen to its peer. */
    fun send(action: String, data: JsonElement? = null) {
        val c = state.value ?: return
        Repo.socket.send(Frame("call", action = action, callId = c.id, to = c.peer, video = c.video, data = data))
    }

    /** The call [id] is still the one on screen and not over. */
    fun alive(id: String) = state.value?.let { it.id == id && it.phase != Phase.Ended } == true

    /** The call is over: everything is released and the ended screen stays a moment. */
    fun finish(reason: String) {
        val c = state.value ?: return
        if (c.phase == Phase.Ended) return
        cleanup()
        Notifier.callEnded(c.id)
        patch { copy(phase = Phase.Ended, endReason = reason, ringing = false, reaching = false) }
        Sfx.play(Sfx.S.Hangup, Sfx.H.Heavy)
        Repo.scope.launch { clearCallAfterDelay() }
    }

    /** A connection with the microphone, the camera when there is one, and a slot for their video. */
    suspend fun peer(): PeerConnection {
        val p = Rtc.factory(ctx).createPeerConnection(Rtc.config(), CallPeerObserver())!!
        media?.let { m ->
            p.addTrack(m.audio, listOf("s0"))
            val v = m.video
            if (v != null) p.addTrack(v, listOf("s0"))
            else p.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        }
        return p
    }

    fun flushIce() {
        val p = pc ?: return
        if (p.remoteDescription == null) return
        pendingIce.forEach { p.addIceCandidate(it) }
        pendingIce.clear()
    }

    /** Releases the tones, the connection, the media and the service; the state stays. */
    fun cleanup() {
        ringJob?.cancel(); ringJob = null
        ringback(false); ring(false)
        if (screenCap != null || addedSender != null) stopScreenShare()
        pc?.let { it.close(); it.dispose() }; pc = null
        media?.dispose(); media = null
        offer = null; pendingIce.clear()
        Rtc.audioMode(ctx, false, false)
        CallService.stop(ctx)
    }

    /** The tone the caller hears while the other phone rings. */
    fun ringback(on: Boolean) {
        ringbackTone?.let { runCatching { it.stopTone(); it.release() } }; ringbackTone = null
        if (on) ringbackTone = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) } }.getOrNull()
    }

    /** The phone's ringtone for an incoming call, kept going by [ringLoop]. */
    private fun ring(on: Boolean) {
        ringtone?.let { runCatching { it.stop() } }; ringtone = null
        if (!on) return
        val tone = runCatching { RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)) }.getOrNull() ?: return
        ringtone = tone
        runCatching { tone.play() }
        Repo.scope.launch { ringLoop(tone) }
    }

    fun onConnection(s: PeerConnection.PeerConnectionState) {
        val c = state.value ?: return
        when (s) {
            PeerConnection.PeerConnectionState.CONNECTED -> if (c.phase == Phase.Connecting || c.phase == Phase.Outgoing) {
                ringback(false)
                patch { copy(phase = Phase.Active, startedAt = if (startedAt > 0) startedAt else System.currentTimeMillis(), reaching = false, ringing = false) }
                // The ongoing notification's clock starts with the call.
                CallService.start(ctx)
            }
            PeerConnection.PeerConnectionState.FAILED -> if (c.phase != Phase.Ended) { send("end"); finish("Connection lost") }
            else -> {}
        }
    }

    /** A new offer for the live call, after a sender was added. */
    fun renegotiate() {
        val p = pc ?: return
        Repo.scope.launch {
            runCatching { val o = Rtc.offer(p); Rtc.setLocal(p, o); send("offer", Rtc.sdpJson(o)) }
        }
    }

    /** Back to the camera (or nothing) from the screen; every capture piece is released. */
    fun stopScreenShare() {
        val cap = screenCap
        runCatching { cap?.stopCapture() }; cap?.dispose()
        val p = pc
        cameraTrackBefore?.let { cam -> p?.senders?.firstOrNull { it.track() === screenTrack }?.setTrack(cam, false) }
        addedSender?.let { it.setTrack(null, false); renegotiate() }
        screenTrack?.dispose(); screenSource?.dispose(); screenHelper?.dispose()
        screenCap = null; screenTrack = null; screenSource = null; screenHelper = null
        cameraTrackBefore = null; addedSender = null
        patch { copy(sharing = false, local = media?.video) }
    }

    /** Every "call" frame from the socket. */
    fun onFrame(f: Frame) {
        val c = state.value
        val from = f.from ?: return
        val id = f.callId ?: return
        when (f.action) {
            "offer" -> {
                // A new offer in the live call: the peer added or changed what it sends.
                if (c != null && c.id == id) { Repo.scope.launch { answerFrame(f) }; return }
                // Busy: in another call already.
                if (c != null || GroupCalls.state.value != null) {
                    Repo.socket.send(Frame("call", action = "reject", callId = id, to = from)); return
                }
                offer = f.data
                val video = f.video == true
                state.value = CallState(id, from, video, Phase.Incoming, ringing = true)
                Repo.ensureUser(from)
                if (Repo.foreground) ring(true)
                else Notifier.showIncomingCall(null, Repo.users.value[from], Repo.users.value[from]?.name ?: "Someone", from, id, video)
                Repo.scope.launch { rejectUnansweredCall() }
            }
            "answer" -> {
                if (c?.id != id) return
                if (c.phase == Phase.Outgoing) {
                    ringJob?.cancel(); ringJob = null
                    ringback(false)
                    patch { copy(phase = Phase.Connecting) }
                    Repo.scope.launch { onFrameRemote(f) }
                } else Repo.scope.launch { setRemoteFromFrame(f) }
            }
            "ice" -> {
                if (c?.id != id) return
                val cand = Rtc.iceFrom(f.data) ?: return
                val p = pc
                if (p != null && p.remoteDescription != null) p.addIceCandidate(cand) else pendingIce.add(cand)
            }
            "end", "reject" -> {
                if (c?.id != id) { Notifier.callEnded(id); return }
                finish(when {
                    f.action == "reject" -> "Declined"
                    c.phase == Phase.Incoming -> "Missed call"
                    else -> "Call ended"
                })
            }
        }
    }

    // ── What the screens call ──

    /** Calls [peer]; only one call at a time. */
    fun start(peer: String, video: Boolean) {
        if (state.value != null || GroupCalls.state.value != null) { Repo.toast("Finish your current call first."); return }
        val id = UUID.randomUUID().toString()
        state.value = CallState(id, peer, video, Phase.Outgoing)
        Repo.ensureUser(peer)
        CallService.start(ctx)
        Repo.scope.launch { startCall(video, id) }
    }

    /** Answers the ringing call, with the video setting it arrived with. */
    fun accept() {
        val c = state.value ?: return
        if (c.phase != Phase.Incoming) return
        ring(false)
        Notifier.callEnded(c.id)
        patch { copy(phase = Phase.Connecting, ringing = false) }
        CallService.start(ctx)
        Repo.scope.launch { acceptCall(c) }
    }

    fun decline() {
        if (state.value?.phase != Phase.Incoming) return
        send("reject"); finish("Declined")
    }

    /** Hangs up; a ringing call is declined. */
    fun end() {
        val c = state.value ?: return
        if (c.phase == Phase.Incoming) return decline()
        if (c.phase == Phase.Ended) { state.value = null; return }
        send("end"); finish("Call ended")
    }

    fun toggleMute() {
        val c = state.value ?: return
        // The old flag: while muted this enables the track, then the flag flips.
        media?.audio?.setEnabled(c.muted)
        patch { copy(muted = !c.muted) }
    }

    fun toggleCam() {
        val c = state.value ?: return
        val m = media ?: return
        val track = m.video ?: return
        track.setEnabled(c.camOff)
        if (c.camOff) m.resume(true) else m.pause()
        patch { copy(camOff = !c.camOff) }
    }

    fun toggleSpeaker() {
        val c = state.value ?: return
        Rtc.setSpeaker(ctx, !c.speaker)
        patch { copy(speaker = !c.speaker) }
    }

    fun toggleScreenShare() { if (state.value?.sharing == true) stopScreenShare() else startScreenShare() }

    fun flip() { media?.flip { front -> Repo.scope.launch { patch { copy(front = front) } } } }

    /** Shrinks the call to the mini call, or opens it again; the call goes on. */
    fun minimize(on: Boolean) = patch { copy(mini = on) }

    /** Asks for screen capture, then shares the screen into the live call. */
    fun startScreenShare() {
        val c = state.value ?: return
        if (c.sharing || c.phase != Phase.Active) return
        val ask = projection ?: return
        val p = pc ?: return
        ask { permission ->
            CallService.start(ctx, screen = true)
            Repo.scope.launch { startScreenShare(permission, p) }
        }
    }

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
                    Repo.scope.launch(Dispatchers.Main) { onScreenShareStop() }
                }
            })
            screenCap = cap; screenSource = source; screenHelper = helper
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
            // The track field is set once the track exists; the other capture fields are already set.
            screenTrack = track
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
            patch { copy(sharing = true, local = track) }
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

    /**
     * Cancellation is rethrown so the coroutine stops, while any other failure ends a still-live call
     * with "Call failed".
     */
    private suspend fun acceptCall(c: CallState) {
        try {
            media = Rtc.localMedia(ctx, c.video)
            patch { copy(local = media?.video) }
            Rtc.audioMode(ctx, true, c.video)
            val pc = peer()
            // The call ended while the peer was being built; this peer was never stored, so it is
            // closed here.
            if (!alive(c.id)) { pc.close(); pc.dispose(); return }
            this.pc = pc
            val remote = Rtc.sdpFrom(offer) ?: throw IllegalStateException("no offer")
            Rtc.setRemote(pc, remote)
            // Queued ICE candidates can only be applied once the remote description is set.
            flushIce()
            val ans = Rtc.answer(pc)
            Rtc.setLocal(pc, ans)
            if (!alive(c.id)) return
            send("answer", Rtc.sdpJson(ans))
            watchConnecting()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (alive(c.id)) { Repo.toast("Call failed"); send("end"); finish("Call failed") }
        }
    }

    private suspend fun answerFrame(f: Frame) {
        // A missing peer or unparsable SDP throws, is swallowed, and no answer is sent.
        runCatching {
            Rtc.setRemote(pc!!, Rtc.sdpFrom(f.data)!!)
            val ans = Rtc.answer(pc!!)
            Rtc.setLocal(pc!!, ans)
            send("answer", Rtc.sdpJson(ans))
        }
    }

    private suspend fun setRemoteFromFrame(f: Frame) {
        runCatching {
            // Without a peer the frame is dropped; bad SDP fails silently inside runCatching.
            val pc = pc ?: return@runCatching
            Rtc.setRemote(pc, Rtc.sdpFrom(f.data)!!)
        }
    }

    /**
     * After 60 seconds, only a call still Incoming is rejected and marked missed.
     */
    private suspend fun rejectUnansweredCall() { val id = state.value?.id; delay(60_000); if (state.value?.let { it.id == id && it.phase == Phase.Incoming } == true) { send("reject"); finish("Missed call") } }

    private suspend fun clearCallAfterDelay() {
        // Keeps the final call state for 1.6 seconds before clearing it and reloading calls.
        val id = state.value?.id
        delay(1600)
        if (state.value == null || state.value?.id == id) state.value = null
        Repo.loadCalls()
    }

    private suspend fun startCall(video: Boolean, id: String) {
        try {
            val m = Rtc.localMedia(Calls.ctx, video)
            if (!Calls.alive(id)) { m.dispose(); return }
            Calls.media = m
            Calls.patch { copy(local = Calls.media?.video) }
            Rtc.audioMode(Calls.ctx, true, video)
            val p = Calls.peer()
            // The call ended while the peer was being built; release it instead.
            if (!Calls.alive(id)) { p.close(); p.dispose(); return }
            Calls.pc = p
            val o = Rtc.offer(p)
            Rtc.setLocal(p, o)
            if (!Calls.alive(id)) return
            Calls.send("offer", Rtc.sdpJson(o))
            Calls.ringback(true)
            Calls.ringJob = Repo.scope.launch {
                // An outgoing call still unanswered after 60 seconds ends as "No answer".
                delay(60000L)
                if (Calls.state.value?.phase == Phase.Outgoing) { Calls.send("end"); Calls.finish("No answer") }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it isn't reported as a failed start.
            throw e
        } catch (_: Exception) {
            if (Calls.alive(id)) {
                Repo.toast("Couldn’t start the call.")
                Calls.cleanup()
                Calls.state.value = null
            }
        }
    }

    private suspend fun onFrameRemote(frame: Frame) {
        // Failures applying the remote description are ignored; connection watching still starts.
        runCatching {
            Calls.pc?.let { Rtc.setRemote(it, Rtc.sdpFrom(frame.data)!!) }
            Calls.flushIce()
        }
        Calls.watchConnecting()
    }

    private suspend fun ringLoop(tone: Ringtone) {
        // The current ringtone may already have been replaced or cleared before this runs.
        if (Calls.ringtone !== tone) return
        delay(500)
        while (true) {
            // Restarts the tone whenever it stops, until another ringtone replaces it.
            if (Calls.ringtone === tone && !tone.isPlaying) tone.play()
            if (Calls.ringtone !== tone) break
            delay(500)
        }
    }

    private fun onScreenShareStop() {
        // Acts only while sharing; otherwise nothing happens.
        if (Calls.state.value?.sharing == true) Calls.stopScreenShare()
    }
}
