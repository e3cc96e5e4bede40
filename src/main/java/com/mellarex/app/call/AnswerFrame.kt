package com.mellarex.app.call

import com.mellarex.app.data.Frame

internal suspend fun Calls.answerFrame(f: Frame) {
    // A missing peer or unparsable SDP throws, is swallowed, and no answer is sent.
    runCatching {
        Rtc.setRemote(pc!!, Rtc.sdpFrom(f.data)!!)
        val ans = Rtc.answer(pc!!)
        Rtc.setLocal(pc!!, ans)
        send("answer", Rtc.sdpJson(ans))
    }
}
