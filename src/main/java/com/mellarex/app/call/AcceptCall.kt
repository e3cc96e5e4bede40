package com.mellarex.app.call

import com.mellarex.app.data.Repo
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown so the coroutine stops, while any other failure ends a still-live call
 * with "Call failed".
 */
internal suspend fun Calls.acceptCall(c: CallState) {
    try {
        media = Rtc.localMedia(ctx, c.video)
        patch { copy(localVideo = media?.video) }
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
