package com.mellarex.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.mellarex.app.data.User

/** The incoming-call full-screen notification (CallStyle) on channel "calls_v2". */
fun showIncomingCall(
    icon: String?, user: User?,
    name: String, from: String, callId: String, video: Boolean,
) {
    // Caller avatar as the notification icon (circular).
    val avatarRef = icon ?: user?.avatar
    val largeBmp = Notifier.avatar(avatarRef)
    val personBuilder = Person.Builder().setName(name).setImportant(true)
    // Without an avatar the caller Person gets no icon, and the call notification is still posted.
    largeBmp?.let { personBuilder.setIcon(IconCompat.createWithBitmap(it)) }
    val caller = personBuilder.build()

    // Content and accept both open the app via openIntent, with different actions.
    val contentIntent = Notifier.openIntent(from) { i ->
        i.action = "com.mellarex.app.CALL"; i.putExtra("callId", callId)
    }
    val acceptIntent = Notifier.openIntent(from) { i ->
        i.action = "com.mellarex.app.ANSWER"; i.putExtra("callId", callId)
    }
    // Decline is a broadcast to ActionReceiver (no UI).
    val declineIntent = PendingIntent.getBroadcast(
        Notifier.ctx, 2,
        Intent(Notifier.ctx, Notifier.ActionReceiver::class.java)
            .setAction("com.mellarex.app.DECLINE").putExtra("callId", callId).putExtra("from", from),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Ongoing keeps it from being swiped away, but setTimeoutAfter still cancels it after 60 s,
    // which also stops the insistent ringing.
    val notif = NotificationCompat.Builder(Notifier.ctx, "calls_v2")
        .setSmallIcon(R.drawable.ic_notification).setColor(0xFF7B2FF7.toInt())
        .setContentTitle(name)
        .setContentText(if (video) "Incoming video call" else "Incoming voice call")
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent)
            .setIsVideo(video))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setFullScreenIntent(contentIntent, true)
        .setContentIntent(contentIntent)           // body tap opens the call screen
        .setOngoing(true)
        .setTimeoutAfter(60_000)
        .build().apply { flags = flags or Notification.FLAG_INSISTENT } // ring until answered
    // Don't post a call that already ended.
    if (callId in Notifier.endedCalls) return
    // The id is fixed at 7001, so a later incoming call replaces this notification instead of
    // adding a second one.
    Notifier.post(7001, notif)
}
