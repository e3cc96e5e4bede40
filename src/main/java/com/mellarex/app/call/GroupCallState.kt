package com.mellarex.app.call

import org.webrtc.VideoTrack

/** Live state of a group call for the call UI: each peer's video track,
 *  the members currently in the room, and mic/cam state. */
data class GroupCallState(
    val group: String,
    val video: Boolean,
    val muted: Boolean = false,
    val camOff: Boolean = !video,
    val speaker: Boolean = true,               // loudspeaker vs earpiece
    val joinedAt: Long = System.currentTimeMillis(),   // when we joined
    val joining: Boolean = true,
    val localVideo: VideoTrack? = null,
    val peers: Map<String, VideoTrack?> = emptyMap(),
    val cams: Map<String, Boolean> = emptyMap(),
    val mics: Map<String, Boolean> = emptyMap(),   // peer mic-on
    val room: List<String> = emptyList(),
    // True while the call is minimised.
    val minimized: Boolean = false
)
