package com.mellarex.app.call

import org.webrtc.VideoTrack

/** What the call UI renders, and what the background controls act on. */
data class CallState(
    val id: String,
    val peer: String,                       // peer user key
    val video: Boolean,
    val phase: Phase,
    val muted: Boolean = false,
    val camOff: Boolean = false,
    val sharing: Boolean = false,           // screen share on
    val speaker: Boolean = video,           // video calls default to loudspeaker
    val front: Boolean = true,              // front camera selected
    val startedAt: Long = 0L,               // start time for the timer; 0 until started
    val endReason: String = "",
    val ringing: Boolean = false,           // incoming, awaiting accept/decline
    val reaching: Boolean = false,          // outgoing, waiting for answer
    // Call shrunk to a small floating window. Default false shows the call full-screen.
    val mini: Boolean = false,
    val local: VideoTrack? = null,          // local and remote video tracks
    val remote: VideoTrack? = null,
    val remoteVideoOn: Boolean = false,     // peer's video on — else show avatar
    val code: String = "",                  // confirm code
)
