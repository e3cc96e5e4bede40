/*
 * Schedules a message's trimmed text for a timestamp, refusing secret chats, and reports the
 * result by toast; a 401 API error logs out instead.
 */
package com.mellarex.app.data

suspend fun scheduleGuarded(chat: String, text: String, at: Long) {
    try {
        if (Repo.isSecretChat(chat)) { Repo.toast("Scheduled messages aren’t available in secret chats."); return }
        Api.schedule(chat, text.trim(), isoAt(at))
        Repo.toast("Scheduled for ${fullTime(at)}")
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
