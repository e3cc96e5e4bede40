package com.mellarex.app.data

/** Unsubscribe this device's push token from the server. Best-effort only: failures are ignored. */
suspend fun logout(fcm: String) {
    // runCatching also catches cancellation, so this returns normally in every case.
    runCatching { Api.pushUnsubscribe("fcm:$fcm") }
}
