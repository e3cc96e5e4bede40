/*
 * Blocks or unblocks a user on the server, stores the returned profile and shows a toast; a 401
 * logs out.
 */
package com.mellarex.app.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun applyBlock(id: String, on: Boolean) {
    try {
        // The lock serializes this write with other meLock holders.
        Repo.meLock.withLock { Repo.setMe(Api.setBlock(id, on)) }
        Repo.toast(if (on) "Blocked. They can’t message or call you." else "Unblocked")
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { Repo.toast(e.message ?: "Something went wrong.") }
}
