package com.mellarex.app.call

import com.mellarex.app.data.Frame

suspend fun onFrameRemote(frame: Frame) {
    // Failures applying the remote description are ignored; connection watching still starts.
    runCatching {
        Calls.pc?.let { Rtc.setRemote(it, Rtc.sdpFrom(frame.data)!!) }
        Calls.flushIce()
    }
    Calls.watchConnecting()
}
