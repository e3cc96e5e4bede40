package com.mellarex.app

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.json
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own start (App from the manifest): the channels, and the keep-alive service for a stored session. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val server = Server().also { Prefs(app).serverUrl = "http://127.0.0.1:${it.start()}" }

    @After fun down() {
        Repo.socket.stop()
        Repo.me.value = null
        Api.token = null
        server.stop()
    }

    @Test fun startMakesTheChannelsAndKeepsAStoredSessionConnected() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(listOf("calls_v2", "connection", "messages_v2", "ongoing_call"), nm.notificationChannels.map { it.id }.sorted())
        // Signed out, nothing is kept alive.
        assertNull(shadowOf(app).peekNextStartedService())

        // The next start finds a stored session, with keep-alive on as it is by default.
        val s = runBlocking { Api.register("ann", "Ann", "secret1") }
        Repo.prefs.token = s.token
        Repo.prefs.meJson = json.encodeToString(User.serializer(), s.user)
        app.onCreate()
        assertEquals(KeepAlive.Service::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // With keep-alive off in the settings, a start doesn't bring the service up.
        Repo.prefs.update { it.copy(keepAlive = false) }
        app.onCreate()
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
