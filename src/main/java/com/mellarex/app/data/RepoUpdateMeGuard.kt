package com.mellarex.app.data

import kotlinx.serialization.json.JsonElement

/**
 * Only a 401 logs out; other API errors and exceptions show a toast.
 */
suspend fun updateMeGuard(fields: Array<Pair<String, JsonElement>>, done: (() -> Unit)?) {
    try {
        Repo.me = Api.updateMe(*fields)
        // Runs only after Repo.me is assigned, so it is skipped on any failure.
        done?.invoke()
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
