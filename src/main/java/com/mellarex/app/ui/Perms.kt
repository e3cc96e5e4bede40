package com.mellarex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.mellarex.app.data.Repo

/** runtime permission prompts: asks only for what is not yet granted and
 *  tells the user with a toast when a needed permission is denied. */
object Perms {
    /** set from outside: ask the system for perms and report whether ALL were granted. */
    var requester: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null

    fun has(p: String) =
        ContextCompat.checkSelfPermission(Repo.app, p) == PackageManager.PERMISSION_GRANTED

    /** ask only the ungranted ones; run `then` iff ALL are granted (now or already were).
     *  `silent`: no toast on denial. */
    fun ask(perms: Array<String>, silent: Boolean = false, then: () -> Unit) {
        val need = perms.filterNot(::has)
        // Everything is already granted, so `then` runs at once, without a prompt or a callback.
        if (need.isEmpty()) { then(); return }
        // With no requester set, nothing is asked: `then` never runs and no toast shows.
        val r = requester ?: return
        // Only the missing permissions are requested. If both camera and microphone are missing,
        // the camera message wins.
        r(need.toTypedArray()) { ok ->
            if (ok) then()
            else if (!silent) Repo.toast(
                if (Manifest.permission.CAMERA in need) "Allow the camera in Android settings to use it in Veep."
                else if (Manifest.permission.RECORD_AUDIO in need) "Allow the microphone in Android settings for calls and voice messages."
                else "Veep needs that permission for this.")
        }
    }

    /** mic (+camera for video) before a call. */
    fun forCall(video: Boolean, then: () -> Unit) =
        ask(if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            else arrayOf(Manifest.permission.RECORD_AUDIO), then = then)

    /** a silent ask for the notification permission on Android 13+. */
    fun notifications() {
        // Below API 33 this is skipped entirely, so no prompt is shown.
        if (Build.VERSION.SDK_INT >= 33)
            ask(arrayOf(Manifest.permission.POST_NOTIFICATIONS), silent = true) { }
    }
}
