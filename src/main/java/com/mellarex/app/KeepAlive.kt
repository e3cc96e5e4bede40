package com.mellarex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

/**
 * Keeps Veep connected while the app is closed: the foreground service, the
 * boot restart, its notification, and the watchdog alarm.
 *
 * It is only wanted when signed in, with keep-alive enabled and push delivery not
 * ready. Whether it is wanted is checked live instead of remembered, so the same
 * code restores it after a reboot and after an update.
 */
object KeepAlive {
    /**
     * Re-evaluated on every start, service start and watchdog tick, so a change of sign-in,
     * preference or push readiness takes effect at the next of these.
     */
    fun wanted(): Boolean =
        Api.token != null && Repo.prefs.value.keepAlive && !Push.ready()

    fun start(context: Context) {
        // An unwanted start becomes a stop, so callers use start both to bring the service up and
        // to tear it down.
        if (!wanted()) { stop(context); return }
        runCatching {
            // Starting a foreground service can throw when the platform refuses it. The failure is
            // swallowed here.
            ContextCompat.startForegroundService(context, Intent(context, Service::class.java))
        }
    }

    fun stop(context: Context) {
        runCatching { context.stopService(Intent(context, Service::class.java)) }
    }

    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.run {
            // Creating a channel with an existing id doesn't reset the importance the user chose.
            createNotificationChannel(NotificationChannel(
                "connection", "Background connection", NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Keeps Veep connected so messages and calls reach you when the app is closed. " +
                    "You can hide this notification."
                setShowBadge(false); setSound(null, null)
            })
        }
    }

    // Whether the app is exempt from battery optimizations.
    fun batteryFree(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    fun askBattery(context: Context) {
        if (batteryFree(context)) return
        // The context may not be an activity, hence FLAG_ACTIVITY_NEW_TASK.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun notification(context: Context): Notification {
        // Request codes 11, 12 and 13 are distinct so these PendingIntents don't replace one
        // another.
        val open = PendingIntent.getActivity(
            context, 11, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // Straight to the channel's settings page.
        val choose = PendingIntent.getActivity(
            context, 12, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "connection"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, "connection")
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF7B2FF7.toInt())
            .setContentTitle("Veep is connected")
            .setContentText("Messages and calls reach you even when the app is closed.")
            .setContentIntent(open)
            .addAction(0, "Hide this", choose)
            .setOngoing(true).setSilent(true).setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // Schedules Watch to run in ten minutes, even while the device is in Doze.
    fun watchdog(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val tick = PendingIntent.getBroadcast(
            context, 13, Intent(context, Watch::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // 600,000 ms is 10 minutes on the elapsed-realtime clock, which keeps counting during
        // sleep. The alarm is one-shot and may be delivered late while idle.
        runCatching { alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600_000, tick) }
    }

    // Whether the live socket is online.
    fun connected(): Boolean = Repo.socket.isOnline

    class Service : android.app.Service() {
        override fun onBind(intent: Intent?) = null
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val type = if (Build.VERSION.SDK_INT >= 34) 0x200 /* remoteMessaging */ else 0
            // startForeground is called before the wanted() check, because a service started with
            // startForegroundService must enter the foreground promptly, even if it stops right
            // away.
            val up = runCatching { ServiceCompat.startForeground(this, 7010, notification(this), type) }.isSuccess
            if (!up || !wanted()) {
                runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
                // START_NOT_STICKY keeps the system from recreating a service that isn't wanted.
                stopSelf(); return START_NOT_STICKY
            }
            // Start the loop, then nudge it to reconnect now.
            Repo.socket.start()
            Repo.socket.kick()
            watchdog(this)
            // START_STICKY asks the system to recreate the service after it kills the process.
            return START_STICKY
        }
    }

    class Boot : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // MY_PACKAGE_REPLACED restores the service after an update. The QUICKBOOT action
                // is sent by some devices instead of BOOT_COMPLETED.
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON" -> start(context)
            }
        }
    }

    // Fired by the watchdog alarm: restarts the service and socket, then schedules the next alarm.
    class Watch : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Returning here also ends the alarm chain until the service next starts.
            if (!wanted()) return
            start(context)
            Repo.socket.start()
            Repo.socket.kick()
            // Each alarm fires once, so it is rescheduled to keep a tick about every ten minutes.
            watchdog(context)
        }
    }
}
