package com.mellarex.app.call

import com.mellarex.app.data.Repo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun startCall(video: Boolean, id: String) {
    try {
        Calls.media = Rtc.localMedia(Calls.ctx, video)
        Calls.patch { copy(video = Calls.media?.video) }
        Rtc.audioMode(Calls.ctx, true, video)
        val p = Calls.peer()
        // The call ended while the peer was being built; release it instead.
        if (!Calls.alive(id)) { p.close(); p.dispose(); return }
        Calls.pc = p
        val o = Rtc.offer(p)
        Rtc.setLocal(p, o)
        if (!Calls.alive(id)) return
        Calls.send("offer", Rtc.sdpJson(o))
        Calls.ringback(true)
        Calls.ringJob = Repo.scope.launch {
            // An outgoing call still unanswered after 60 seconds ends as "No answer".
            delay(60000L)
            if (Calls.state.value?.phase == Phase.Outgoing) { Calls.send("end"); Calls.finish("No answer") }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it isn't reported as a failed start.
        throw e
    } catch (_: Exception) {
        if (Calls.alive(id)) {
            Repo.toast("Couldn’t start the call.")
            Calls.cleanup()
            Calls.state.value = null
        }
    }
}
