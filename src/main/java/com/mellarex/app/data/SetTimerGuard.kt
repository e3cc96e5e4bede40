/*
 * Sets a chat's disappearing-message timer through the API and toasts the outcome; a 401 failure
 * logs out, and other failures are toasted.
 */
package com.mellarex.app.data

// ── CHAT ─────────────────────────────────────────────────────────────────
internal class SetTimerGuard(
    private val chat: String,
    private val secs: Int,
) {
    suspend operator fun invoke() {
        try { Api.setTimer(chat, secs)
            // The label is the second value of the first TIMERS or SECRET_TIMERS pair whose first
            // value equals secs.
            val s = if (secs > 0) "New messages disappear after ${(TIMERS + SECRET_TIMERS).first { it.first == secs }.second}" else "Disappearing messages off"
            Repo.toast(s)
        } catch (e: ApiError) { if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.") } catch (e: Exception) { Repo.toast(e.message ?: "Something went wrong.") }
    }
}
