// Plain stand-in for WebRTC's media side (org.webrtc): the served package's native library can't load on a host
// JVM. Tracks, sources and capturers are there for the code to wire up, but no frame is captured, sent or drawn:
// a camera is only what the device's camera service lists, and a screen capture shows nothing.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.MediaProjection
import android.view.SurfaceView

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * Both setters ignore the factory they get, whereas WebRTC's factory uses them to encode
         * and decode video.
         */
        fun setVideoEncoderFactory(f: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        // Does nothing here, whereas WebRTC's initialize loads its native library and must run
        // before a factory is built.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(shared: EglBase.Context?, enableIntelVp8: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(shared: EglBase.Context?) : VideoDecoderFactory

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }
    open fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = LinkedHashSet<VideoSink>()
    /**
     * Sinks are only kept and no frame reaches them, whereas WebRTC passes each frame of the track
     * to every added sink.
     */
    fun addSink(s: VideoSink) { synchronized(sinks) { sinks.add(s) } }
    fun removeSink(s: VideoSink) { synchronized(sinks) { sinks.remove(s) } }
    override fun dispose() { synchronized(sinks) { sinks.clear() } }
}

/** Where a video track's frames would go; none come here. */
interface VideoSink

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }
    fun dispose() {}
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, fps: Int)
    fun stopCapture()
    fun dispose()
}

/** Base of the capturers here: tells its observer when it starts and stops. */
abstract class Capturer : VideoCapturer {
    private var observer: CapturerObserver? = null
    override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) { this.observer = observer }
    /**
     * Reports success at once without opening any device, whereas WebRTC's camera capturer first
     * opens the camera on its own thread and can report false.
     */
    override fun startCapture(width: Int, height: Int, fps: Int) { observer?.onCapturerStarted(true) }
    override fun stopCapture() { observer?.onCapturerStopped() }
    override fun dispose() { observer = null }
}

class ScreenCapturerAndroid(val permission: Intent, val callback: MediaProjection.Callback) : Capturer()

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(front: Boolean)
        fun onCameraSwitchError(error: String)
    }
    fun switchCamera(handler: CameraSwitchHandler?)
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(name: String): Boolean
    fun isBackFacing(name: String): Boolean
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}

/** The cameras the device's camera service lists (none on a host unless a test adds some). */
class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = context.getSystemService(CameraManager::class.java)
    override val deviceNames: Array<String> get() = runCatching { manager!!.cameraIdList }.getOrDefault(emptyArray())
    private fun facing(name: String) = runCatching { manager!!.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING) }.getOrNull()
    override fun isFrontFacing(name: String) = facing(name) == CameraCharacteristics.LENS_FACING_FRONT
    override fun isBackFacing(name: String) = facing(name) == CameraCharacteristics.LENS_FACING_BACK
    override fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = Camera2Capturer(this, name)
}

/** Switching goes to the next camera the enumerator lists. */
class Camera2Capturer internal constructor(private val cameras: CameraEnumerator, private var name: String) : Capturer(), CameraVideoCapturer {
    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = cameras.deviceNames
        if (names.size < 2) return handler?.onCameraSwitchError("No camera to switch to") ?: Unit
        name = names[(names.indexOf(name) + 1) % names.size]
        handler?.onCameraSwitchDone(cameras.isFrontFacing(name))
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(threadName: String, shared: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()
    fun release() {}

    companion object {
        /**
         * Holds no EGL context, so release and eglBaseContext do nothing here, whereas WebRTC's
         * create makes a real EGL context.
         */
        fun create() = EglBase()
    }
}

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
}

/** A view that would draw a track's frames; here it stays blank. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(shared: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    fun setScalingType(type: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(on: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}
