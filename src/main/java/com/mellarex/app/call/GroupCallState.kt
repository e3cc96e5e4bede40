package com.mellarex.app.call

import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** Live state of a group call for the call UI: peer connections, each peer's video track,
 *  the members currently in the room, and mic/cam state. */
data class GroupCallState(
    val group: String,
    val video: Boolean,
    val muted: Boolean = false,
    val camOff: Boolean = !video,
    val speaker: Boolean = true,               // loudspeaker vs earpiece
    val joinedAt: Long = System.currentTimeMillis(),   // when we joined
    val joining: Boolean = true,
    val local: VideoTrack? = null,
    val peers: Map<Long, PeerConnection> = emptyMap(),
    val cams: Map<Long, org.webrtc.VideoTrack?> = emptyMap(),
    val mics: Map<Long, Boolean> = emptyMap(),   // peer mic-on
    val room: List<Long> = emptyList(),
    // True while the call is minimised.
    val mini: Boolean = false
)
