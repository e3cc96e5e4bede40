/*
 * Posts message and call notifications through Notifier and reads them back through Robolectric's
 * shadow NotificationManager. It runs under a plain Application, so @Before wires up Repo and the
 * channels by hand. Notifier reads the user's settings from Repo.prefs, so each test changes
 * behaviour through Repo.prefs.update.
 */
package com.mellarex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Message and call notifications as Notifier posts them, and the decline from the call notification. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not in the build yet
class NotifierTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    private val ana = User(id = "u2", name = "Ana")

    /**
     * Repo.init comes first, so Repo.prefs exists by the time Notifier reads settings from it.
     */
    @Before fun start() {
        Repo.init(ctx)
        Notifier.channels(ctx)
    }

    @Test fun messageNotificationCarriesSenderAndText() {
        // Without App's start, "connection" is not among the channels, unlike the four in AppTest.
        assertEquals(listOf("calls_v2", "messages_v2", "ongoing_call"), nm.notificationChannels.map { it.id }.sorted())
        Notifier.showMessage("u2", null, ana, Message(id = "m1", from = "u2", to = "u1", text = "See you at six"))
        // single() fails unless exactly one notification was posted.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("messages_v2", n.channelId)
        assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("See you at six", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /** With notifications off in the settings, or for a secret chat, the text never reaches the shade. */
    @Test fun settingsAndSecretChatsKeepTextOut() {
        // With notify off, showMessage posts nothing at all, not even a notification without text.
        Repo.prefs.update { it.copy(notify = false) }
        Notifier.showMessage("u2", null, ana, Message(id = "m1", from = "u2", to = "u1", text = "hidden"))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        Repo.prefs.update { it.copy(notify = true) }
        // Only the chat key is passed, so the shown text can only be Notifier's fixed wording.
        Notifier.showSecretMessage("s~u2")
        val text = shadowOf(nm).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("New secret message", text)
    }

    /** Decline on the ringing notification takes it away, and the same call isn't posted again. */
    @Test fun declinedCallStaysGone() {
        // 7001 is the notification id the ringing call is looked up by here and after the decline.
        Notifier.showIncomingCall(null, ana, "Ana", "u2", "c1", video = false)
        assertNotNull(shadowOf(nm).getNotification(7001))
        // An explicit broadcast to ActionReceiver, carrying the call and caller ids the decline
        // needs.
        ctx.sendBroadcast(Intent(ctx, Notifier.ActionReceiver::class.java)
            .setAction("com.mellarex.app.DECLINE").putExtra("callId", "c1").putExtra("from", "u2"))
        // Robolectric delivers the broadcast on the main looper, so idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(nm).getNotification(7001))
        // Posting call "c1" again after its decline leaves id 7001 empty.
        Notifier.showIncomingCall(null, ana, "Ana", "u2", "c1", video = false)
        assertNull(shadowOf(nm).getNotification(7001))
    }
}
