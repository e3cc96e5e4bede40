/*
 * Sends a report on a user's message and thanks the user on success. A 401 logs out, other errors
 * toast their message or a generic one, and cancellation is rethrown.
 */
package com.mellarex.app.data

import kotlin.coroutines.cancellation.CancellationException

suspend fun reportGuard(user: String, message: String, reason: String) {
    try {
        Api.report(user, message, reason)
        Repo.toast("Thanks. Our team will look at it.")
    } catch (err: ApiError) {
        if (err.status == 401) Repo.logout() else Repo.toast(err.message ?: "Something went wrong.")
    } catch (err: Exception) {
        if (err is CancellationException) throw err
        Repo.toast(err.message ?: "Something went wrong.")
    }
}
