// Plain stand-in for WebRTC's peer connection (org.webrtc): the served package's native library can't load on a
// host JVM, so this takes its place in the build. No media flows. A description is SDP-shaped text built from the
// connection's transceivers, a candidate is a host line on 127.0.0.1, the remote side's sending sections bring
// its tracks (onTrack), and the connection reports connected once both descriptions are set.
package org.webrtc

import java.util.UUID

class PeerConnection internal constructor(val config: RTCConfiguration, private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(s: MediaStream)
        fun onRemoveStream(s: MediaStream)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver, m: Array<out MediaStream>)
        fun onTrack(t: RtpTransceiver) {}
        fun onConnectionChange(s: PeerConnectionState) {}
    }

    private val list = ArrayList<RtpTransceiver>()
    private var signaling = SignalingState.STABLE
    private var connection = PeerConnectionState.NEW
    private var stableLocal: SessionDescription? = null   // what a rollback returns to
    private var gathered = false
    private var version = 0
    private val session = UUID.randomUUID().mostSignificantBits ushr 1
    private val remoteCandidates = ArrayList<IceCandidate>()

    val transceivers: List<RtpTransceiver> get() = synchronized(list) { list.toList() }
    val senders: List<RtpSender> get() = transceivers.map { it.sender }
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    fun signalingState() = signaling
    fun connectionState() = connection

    /** Reuses an unused transceiver of the track's kind (one a remote offer made), else adds one. */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val type = if (track.kind() == "video") MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        val t = transceivers.firstOrNull { it.mediaType == type && !it.isStopped && !it.used && it.sender.track() == null }
            ?: addTransceiver(type, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
        if (t.dir == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) t.dir = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        t.used = true
        t.sender.setTrack(track, false); t.sender.setStreams(streamIds)
        observer.onRenegotiationNeeded()
        return t.sender
    }

    fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val t = RtpTransceiver(type, init.direction)
        t.sender.setStreams(init.streamIds)
        synchronized(list) { list.add(t) }
        return t
    }

    /**
     * The constraints are ignored, and the SdpObserver is called on the caller's thread before
     * this returns, whereas WebRTC calls it later on its signaling thread.
     */
    fun createOffer(o: SdpObserver, constraints: MediaConstraints) {
        if (signaling == SignalingState.CLOSED) return o.onCreateFailure("closed")
        // New transceivers get the lowest numbers not taken as their mids.
        synchronized(list) { for (t in list) if (t.mid == null) t.mid = generateSequence(0) { it + 1 }.map { it.toString() }.first { m -> list.none { it.mid == m } } }
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(transceivers.filter { it.mid != null }, null)))
    }

    fun createAnswer(o: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) return o.onCreateFailure("no remote offer to answer")
        val sections = sections(offer.description)
        val ts = sections.mapNotNull { s -> transceivers.firstOrNull { it.mid == s.mid } }
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(ts, sections)))
    }

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
        val next = when (d.type) {
            SessionDescription.Type.ROLLBACK -> if (signaling == SignalingState.HAVE_LOCAL_OFFER) SignalingState.STABLE else null
            SessionDescription.Type.OFFER -> if (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER) SignalingState.HAVE_LOCAL_OFFER else null
            else -> if (signaling == SignalingState.HAVE_REMOTE_OFFER) SignalingState.STABLE else null
        } ?: return o.onSetFailure("can't set a local ${d.type.canonicalForm()} in state $signaling")
        localDescription = if (d.type == SessionDescription.Type.ROLLBACK) stableLocal else d
        moveTo(next)
        o.onSetSuccess()
        if (!gathered && d.type != SessionDescription.Type.ROLLBACK) {
            gathered = true
            val mid = sections(d.description).firstOrNull()?.mid ?: "0"
            // Only this one candidate is ever reported, and onIceGatheringChange is never called,
            // whereas WebRTC gathers candidates from the device's interfaces and ICE servers and
            // reports gathering moving to GATHERING and then COMPLETE.
            observer.onIceCandidate(IceCandidate(mid, 0, "candidate:${session % 100000} 1 udp 2122260223 127.0.0.1 ${40000 + session % 20000} typ host"))
        }
        checkConnected()
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        // A PRANSWER or a remote ROLLBACK is refused here, whereas WebRTC accepts both and has
        // pranswer signaling states that this enum lacks.
        val next = when (d.type) {
            SessionDescription.Type.OFFER -> if (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER) SignalingState.HAVE_REMOTE_OFFER else null
            SessionDescription.Type.ANSWER -> if (signaling == SignalingState.HAVE_LOCAL_OFFER) SignalingState.STABLE else null
            else -> null
        } ?: return o.onSetFailure("can't set a remote ${d.type.canonicalForm()} in state $signaling")
        val fresh = ArrayList<RtpTransceiver>()
        for (s in sections(d.description)) {
            val type = if (s.kind == "video") MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            // Matched by mid; an offer's new section takes a local transceiver of its kind not yet in any
            // description, else a new receive-only one.
            val t = transceivers.firstOrNull { it.mid == s.mid }
                ?: (if (d.type == SessionDescription.Type.OFFER) transceivers.firstOrNull { it.mid == null && it.mediaType == type && !it.isStopped }
                    ?: addTransceiver(type, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)) else null)
                ?: continue
            t.mid = s.mid
            if (s.sends && !t.announced) { t.announced = true; fresh.add(t) }
        }
        remoteDescription = d
        moveTo(next)
        o.onSetSuccess()
        fresh.forEach { observer.onTrack(it) }
        checkConnected()
    }

    /** Candidates count once the remote description is there. */
    fun addIceCandidate(c: IceCandidate): Boolean {
        if (remoteDescription == null || signaling == SignalingState.CLOSED) return false
        // Candidates are only stored and nothing reads them, whereas WebRTC tries each one as a
        // connectivity path.
        remoteCandidates.add(c)
        return true
    }

    /** Audio levels of the local sources and of what arrives: silence, as no media flows here. */
    fun getStats(callback: RTCStatsCollectorCallback) {
        // Levels are fixed at 0.0 and only these two stat types appear, whereas WebRTC's report
        // holds measured values and many more types.
        val now = System.currentTimeMillis() * 1000.0
        val stats = transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }.flatMap { t ->
            listOfNotNull(
                t.sender.track()?.let { RTCStats(now, "media-source", "S${t.mid}", mapOf("kind" to "audio", "audioLevel" to 0.0)) },
                if (t.announced) RTCStats(now, "inbound-rtp", "I${t.mid}", mapOf("kind" to "audio", "audioLevel" to 0.0)) else null
            )
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats.associateBy { it.id }))
    }

    fun close() {
        if (connection == PeerConnectionState.CLOSED) return
        transceivers.forEach { it.dir = RtpTransceiver.RtpTransceiverDirection.STOPPED }
        moveTo(SignalingState.CLOSED)
        connection = PeerConnectionState.CLOSED
        observer.onConnectionChange(connection)
    }

    fun dispose() {
        close()
        transceivers.forEach { it.receiver.track()?.dispose() }
    }

    private fun moveTo(s: SignalingState) {
        if (s == SignalingState.STABLE) stableLocal = localDescription
        if (s != signaling) { signaling = s; observer.onSignalingChange(s) }
    }

    private fun checkConnected() {
        // No ICE checks or DTLS handshake happen first, and onIceConnectionChange is never called,
        // whereas in WebRTC the connection reaches CONNECTED only after both succeed.
        if (connection != PeerConnectionState.NEW || signaling != SignalingState.STABLE) return
        if (localDescription == null || remoteDescription == null) return
        connection = PeerConnectionState.CONNECTING
        observer.onConnectionChange(connection)
        connection = PeerConnectionState.CONNECTED
        observer.onConnectionChange(connection)
    }

    private class Section(val kind: String, val mid: String, val sends: Boolean, val receives: Boolean)

    private fun sections(sdp: String): List<Section> = sdp.split("\r\nm=").drop(1).map { block ->
        val lines = block.split("\r\n")
        val dir = lines.firstOrNull { it in directions } ?: "a=sendrecv"
        Section(lines[0].substringBefore(' '), lines.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "",
            dir == "a=sendrecv" || dir == "a=sendonly", dir == "a=sendrecv" || dir == "a=recvonly")
    }

    /** One section per transceiver; an answer's directions are limited by what the [offer] allows. */
    private fun sdp(ts: List<RtpTransceiver>, offer: List<Section>?): String {
        // The text has no ICE credentials, fingerprint or codec details, unlike a description
        // WebRTC creates.
        val b = StringBuilder("v=0\r\no=- $session ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (t in ts) {
            val d = t.dir
            val remote = offer?.firstOrNull { it.mid == t.mid }
            val track = t.sender.track()
            val sends = track != null && (d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) && remote?.receives != false
            val receives = (d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) && remote?.sends != false
            val kind = if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video" else "audio"
            b.append("m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:${t.mid}\r\n")
            b.append(if (sends && receives) "a=sendrecv" else if (sends) "a=sendonly" else if (receives) "a=recvonly" else "a=inactive").append("\r\n")
            if (sends) b.append("a=msid:${t.sender.streams.firstOrNull() ?: "-"} ${track!!.id()}\r\n")
        }
        return b.toString()
    }

    private val directions = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
}

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            fun fromCanonicalForm(s: String) = valueOf(s.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints

class MediaStream internal constructor(val id: String)

class DataChannel private constructor()

class RtpSender internal constructor() {
    private var track: MediaStreamTrack? = null
    internal var streams: List<String> = emptyList()
    fun track() = track
    fun setTrack(t: MediaStreamTrack?, takeOwnership: Boolean): Boolean { track = t; return true }
    fun setStreams(ids: List<String>) { streams = ids }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType, internal var dir: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV, val streamIds: List<String> = emptyList())

    val sender = RtpSender()
    // The remote track is there from the start, as the receiving end of this transceiver.
    val receiver = RtpReceiver(UUID.randomUUID().toString().let { if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack(it) else AudioTrack(it) })
    var mid: String? = null
        internal set
    internal var used = false        // has carried a local track
    internal var announced = false   // onTrack told
    val isStopped get() = dir == RtpTransceiverDirection.STOPPED

    fun setDirection(d: RtpTransceiverDirection): Boolean {
        if (isStopped) return false
        dir = d
        return true
    }
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)
