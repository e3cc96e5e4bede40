package com.mellarex.app.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.mellarex.app.Notifier
import com.mellarex.app.data.Repo

/** Foreground service that keeps a call (1:1 or group) alive while backgrounded. Its
 * foreground service types cover the microphone, the camera and screen sharing as they are in use. */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val call = Calls.state.value
        val group = GroupCalls.state.value
        // Neither engine live → nothing to keep alive.
        if (call == null && group == null) { stopSelf(); return START_NOT_STICKY }
        // A 1:1 call takes precedence over a group call for video and name.
        val video = call?.video ?: group?.video ?: false
        val name = call?.let { Repo.users.value[it.peer]?.name }
            ?: group?.let { Repo.groups.value[it.group]?.name }
            ?: "Veep call"
        // Uses the call's start time only once set, since it is 0 until started; otherwise the
        // group join time, and failing both, now.
        val since = call?.takeIf { it.startedAt > 0 }?.startedAt ?: group?.joinedAt ?: System.currentTimeMillis()
        val notification = Notifier.ongoingCall(name, video, since)

        // FGS types must match what we actually use: microphone; camera only when video
        // is live and permitted; mediaProjection only while sharing. Types are only set on API 30+.
        var types = 0
        // Below API 30 the type mask stays 0.
        if (Build.VERSION.SDK_INT >= 30) {
            types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (video && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            // A share that is about to start arrives via the intent extra, since the sharing flag
            // may not be set yet.
            if (intent?.getBooleanExtra("screen", false) == true
                || call?.sharing == true)
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        }
        // Any failure to enter the foreground is swallowed, so the service keeps running without
        // the ongoing notification.
        runCatching { ServiceCompat.startForeground(this, 7002, notification, types) }
        return START_NOT_STICKY
    }

    companion object {
        fun start(c: Context, screen: Boolean = false) {
            // A refused foreground-service start is ignored, so the call goes on without this
            // service.
            runCatching {
                ContextCompat.startForegroundService(
                    c, Intent(c, CallService::class.java).putExtra("screen", screen))
            }
        }
        fun stop(c: Context) { c.stopService(Intent(c, CallService::class.java)) }
    }
}
