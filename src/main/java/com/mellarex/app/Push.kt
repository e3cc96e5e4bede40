package com.mellarex.app

import android.content.Context
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import push.PushProvider

/**
 * Push delivery through the push provider: the device token is subscribed on the server, and a
 * silent test push confirms that delivery works. Until it does, KeepAlive keeps Veep's own
 * connection.
 */
object Push {
    private lateinit var app: Context

    /** Whether this build has a push project at all. */
    val enabled: Boolean get() = PushProvider.configured

    fun init(context: Context) {
        app = context.applicationContext
        // A signed-in start registers again, so a token that changed since the last run reaches
        // the server.
        if (Api.token != null) register()
    }

    /** Push has been confirmed working by a test push that arrived. */
    fun ready(): Boolean = enabled && Repo.prefs.value.pushReady

    /** A token is subscribed, and the test push that would confirm it hasn't arrived yet. */
    fun waiting(): Boolean = enabled && Repo.prefs.fcmToken != null && !ready()

    /** Subscribes this device's token on the server, then asks for a silent test push. */
    fun register() {
        if (!enabled || Api.token == null || !::app.isInitialized) return
        Repo.scope.launch(Dispatchers.IO) {
            runCatching {
                val token = PushProvider.token(app)
                Api.fcmSubscribe(token)
                Repo.prefs.fcmToken = token
                val check = Api.pushTest(true)
                Repo.prefs.update { it.copy(pushError = if (check.ok) "" else check.error) }
            }.onFailure { e ->
                Repo.prefs.update { it.copy(pushError = e.message ?: "Couldn’t register for push.") }
            }
        }
    }

    /** Has the server send a visible test push to this account's devices, and says how it went. */
    fun serverTest() {
        Repo.scope.launch(Dispatchers.IO) {
            runCatching { Api.pushTest(false) }
                .onSuccess { r ->
                    Repo.toast(
                        if (r.ok) "Test sent to ${r.sent} of ${r.devices} devices."
                        else r.error.ifBlank { "No device of yours gets push yet." },
                    )
                }
                .onFailure { Repo.toast("Couldn’t reach the server.") }
        }
    }
}
