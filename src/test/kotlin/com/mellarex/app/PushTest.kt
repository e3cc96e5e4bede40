package com.mellarex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.Prefs
import com.mellarex.app.data.Repo
import com.mellarex.server.Server
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Push registration against the replacement server, which has no push provider behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not in the build yet
class PushTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = Server()

    @Before fun start() {
        Prefs(ctx).serverUrl = "http://127.0.0.1:${server.start()}/"
        Repo.init(ctx)
    }

    @After fun stop() { Api.token = null; server.stop() }

    /** A signed-in start subscribes the device token; with no test push arriving, push waits and KeepAlive stays wanted. */
    @Test fun startSubscribesTokenAndWaits() = runBlocking {
        Api.token = Api.register("ana", "Ana", "secret-pw").token
        Push.init(ctx)
        val until = System.currentTimeMillis() + 60_000
        while (Repo.prefs.value.pushError.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(Repo.prefs.fcmToken, push.PushProvider.token(ctx))
        assertEquals(1, Api.pushTest(false).devices)
        assertTrue(Repo.prefs.value.pushError.contains("no push provider"))
        assertTrue(Push.waiting())
        assertFalse(Push.ready())
    }
}
