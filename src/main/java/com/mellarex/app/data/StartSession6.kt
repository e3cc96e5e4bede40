package com.mellarex.app.data

internal class StartSession6 {
    suspend operator fun invoke() {
        // Only a 401 logs out; other failures are dropped and setup below continues.
        runCatching { Api.me() }.onSuccess { Repo.setMe(it) }
            .exceptionOrNull()?.let { if (it is ApiError && it.status == 401) Repo.logout() }
        Repo.ensureKey()
        // Waits on Premium (its ads stand-in), Push and KeepAlive: Premium.refresh(); Push.register(); KeepAlive.start(Repo.app)
    }
}
