package com.mellarex.app.call

import com.mellarex.app.data.Frame

internal suspend fun Calls.setRemoteFromFrame(f: Frame) {
    runCatching {
        // Without a peer the frame is dropped; bad SDP fails silently inside runCatching.
        val pc = pc ?: return@runCatching
        Rtc.setRemote(pc, Rtc.sdpFrom(f.data)!!)
    }
}
