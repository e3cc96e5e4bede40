/*
 * Loads the current user, logging out on a 401 and ignoring other errors, then runs key, premium,
 * push and keep-alive setup regardless.
 */
package com.mellarex.app.data

import com.mellarex.app.KeepAlive
import com.mellarex.app.Push

internal class StartSession {
    suspend operator fun invoke() {
        runCatching { Api.me() }.onSuccess { Repo.setMe(it) }
            .exceptionOrNull()?.let { if (it is ApiError && it.status == 401) Repo.logout() }
        Repo.ensureKey(); Premium.refresh(); Push.register(); KeepAlive.start(Repo.app)
    }
}
