package com.mellarex.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.mellarex.app.data.Api
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The WebRTC side of calls, shared by 1:1 and group calls: one factory for the process, local
 * microphone and camera, ICE servers from the server, descriptions and candidates as JSON for the
 * socket, and the phone's audio routing.
 */
object Rtc {
    /** One GL context for capture and every renderer. */
    val egl: EglBase by lazy { EglBase.create() }
    private var made: PeerConnectionFactory? = null

    @Synchronized
    fun factory(ctx: Context): PeerConnectionFactory = made ?: run {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }.also { made = it }

    /** STUN/TURN servers from the server; an entry's urls is one string or a list. */
    suspend fun config(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(Api.ice().iceServers.mapNotNull { s ->
            val urls = when (val u = s.urls) {
                is JsonArray -> u.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                is JsonPrimitive -> listOfNotNull(u.contentOrNull)
                else -> emptyList()
            }
            if (urls.isEmpty()) null
            else PeerConnection.IceServer.builder(urls)
                .setUsername(s.username.orEmpty()).setPassword(s.credential.orEmpty()).createIceServer()
        })

    /**
     * The microphone, and the camera when [video] and it is allowed. [hd] picks the capture size: a
     * group call sends to every peer, so it asks for less.
     */
    fun localMedia(ctx: Context, video: Boolean, hd: Boolean = true): Local {
        val f = factory(ctx)
        val source = f.createAudioSource(MediaConstraints())
        return Local(f, f.createAudioTrack("a${System.nanoTime()}", source), source).also { if (video) it.startCamera(ctx, hd) }
    }

    class Local internal constructor(
        private val f: PeerConnectionFactory,
        val audio: AudioTrack,
        private val audioSource: AudioSource,
    ) {
        var video: VideoTrack? = null
            private set
        private var cam: CameraVideoCapturer? = null
        private var source: VideoSource? = null
        private var helper: SurfaceTextureHelper? = null

        /** Starts the front camera, else the first one; null without the permission or a camera. */
        fun startCamera(ctx: Context, hd: Boolean): VideoTrack? {
            video?.let { return it }
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return null
            val cams = Camera2Enumerator(ctx)
            val names = cams.deviceNames
            val name = names.firstOrNull { cams.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
            val cap = cams.createCapturer(name, null)
            val src = f.createVideoSource(false)
            val h = SurfaceTextureHelper.create("camera", egl.eglBaseContext)
            cap.initialize(h, ctx.applicationContext, src.capturerObserver)
            cam = cap; source = src; helper = h
            resume(hd)
            return f.createVideoTrack("v${System.nanoTime()}", src).also { video = it }
        }

        /** Camera off: capture stops, the track stays. */
        fun pause() { runCatching { cam?.stopCapture() } }

        fun resume(hd: Boolean) {
            if (hd) cam?.startCapture(1280, 720, 30) else cam?.startCapture(640, 360, 24)
        }

        /** Switches to the next camera; [done] hears whether it faces front. */
        fun flip(done: (Boolean) -> Unit) {
            cam?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(front: Boolean) = done(front)
                override fun onCameraSwitchError(error: String) {}
            })
        }

        fun dispose() {
            pause()
            cam?.dispose(); video?.dispose(); source?.dispose(); helper?.dispose()
            audio.dispose(); audioSource.dispose()
            cam = null; video = null; source = null; helper = null
        }
    }

    suspend fun offer(pc: PeerConnection): SessionDescription = create { pc.createOffer(it, MediaConstraints()) }

    suspend fun answer(pc: PeerConnection): SessionDescription = create { pc.createAnswer(it, MediaConstraints()) }

    suspend fun setLocal(pc: PeerConnection, d: SessionDescription) = set { pc.setLocalDescription(it, d) }

    suspend fun setRemote(pc: PeerConnection, d: SessionDescription) = set { pc.setRemoteDescription(it, d) }

    private suspend fun create(start: (SdpObserver) -> Unit): SessionDescription = suspendCancellableCoroutine { c ->
        start(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) { if (c.isActive) c.resume(d) }
            override fun onCreateFailure(error: String) { if (c.isActive) c.resumeWithException(IllegalStateException(error)) }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String) {}
        })
    }

    private suspend fun set(start: (SdpObserver) -> Unit): Unit = suspendCancellableCoroutine { c ->
        start(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) {}
            override fun onCreateFailure(error: String) {}
            override fun onSetSuccess() { if (c.isActive) c.resume(Unit) }
            override fun onSetFailure(error: String) { if (c.isActive) c.resumeWithException(IllegalStateException(error)) }
        })
    }

    /** A description as {type, sdp}. */
    fun sdpJson(d: SessionDescription): JsonObject = buildJsonObject {
        put("type", JsonPrimitive(d.type.canonicalForm())); put("sdp", JsonPrimitive(d.description))
    }

    /** Null when [e] isn't a description of a known type. */
    fun sdpFrom(e: JsonElement?): SessionDescription? {
        val o = e as? JsonObject ?: return null
        val type = o["type"]?.jsonPrimitive?.contentOrNull ?: return null
        val sdp = o["sdp"]?.jsonPrimitive?.contentOrNull ?: return null
        return runCatching { SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp) }.getOrNull()
    }

    /** A candidate as {candidate, sdpMid, sdpMLineIndex}. */
    fun iceJson(c: IceCandidate): JsonObject = buildJsonObject {
        put("candidate", JsonPrimitive(c.sdp)); put("sdpMid", JsonPrimitive(c.sdpMid)); put("sdpMLineIndex", JsonPrimitive(c.sdpMLineIndex))
    }

    fun iceFrom(e: JsonElement?): IceCandidate? {
        val o = e as? JsonObject ?: return null
        val sdp = o["candidate"]?.jsonPrimitive?.contentOrNull ?: return null
        return IceCandidate(o["sdpMid"]?.jsonPrimitive?.contentOrNull ?: "0", o["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0, sdp)
    }

    /** In a call the phone is in communication mode, on the loudspeaker when [speaker] and no headset is on. */
    fun audioMode(ctx: Context, on: Boolean, speaker: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.mode = if (on) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        setSpeaker(ctx, on && speaker && !headset(ctx))
    }

    @Suppress("DEPRECATION")
    fun setSpeaker(ctx: Context, on: Boolean) {
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = on
    }

    private val headsets = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    /** A wired, USB or Bluetooth headset is an output now. */
    fun headset(ctx: Context): Boolean =
        ctx.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type in headsets } == true
}
