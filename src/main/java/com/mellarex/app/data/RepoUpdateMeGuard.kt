package com.mellarex.app.data

/**
 * Only a 401 logs out; other API errors and exceptions show a toast.
 */
suspend fun updateMeGuard(fields: Array<out Pair<String, Any?>>, done: (() -> Unit)?) {
    try {
        Repo.setMe(Api.updateMe(*fields))
        // Runs only after Repo.setMe, so it is skipped on any failure.
        done?.invoke()
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
