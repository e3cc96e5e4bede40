/*
 * Tests Api's HTTP layer against a JDK HttpServer on a free local port. Each request is recorded
 * in seen as its method, raw path, Authorization header and body. The reply depends on the path:
 * /api/me gets 401, /api/translate gets 402, each with an error body, and any other path gets a
 * 200 message JSON. start sets the server URL and token before each test, and stop clears them.
 */
package com.mellarex.app.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Api's transport against a small HTTP server on 127.0.0.1, reached through the Prefs.serverUrl setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val seen = mutableListOf<String>()

    @Before fun start() {
        server.createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestURI.rawPath} ${ex.requestHeaders.getFirst("Authorization")} " +
                ex.requestBody.readBytes().decodeToString()
            // The 200 body includes an extra field the message has no use for, so roundTrip also
            // shows that decoding tolerates unknown keys.
            val (code, reply) = when (ex.requestURI.rawPath) {
                "/api/me" -> 401 to """{"error":"Your session has ended."}"""
                "/api/translate" -> 402 to """{"error":"Translation is a Premium feature."}"""
                else -> 200 to """{"id":"m 1/x","from":"u1","to":"u2","text":"hello","extra":1}"""
            }
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The URL ends in a slash, yet roundTrip's recorded path starts with a single slash, so
        // the base is joined without doubling it.
        Prefs(ApplicationProvider.getApplicationContext()).serverUrl = "http://127.0.0.1:${server.address.port}/"
        Api.token = "tok1"
    }

    @After fun stop() {
        server.stop(0)
        Api.token = null
    }

    /**
     * Runs a suspend call and returns its ApiError; a normal return throws AssertionError, which
     * the catch lets through.
     */
    private fun failure(call: suspend () -> Unit): ApiError = runBlocking {
        try { call(); throw AssertionError("no ApiError") } catch (e: ApiError) { e }
    }

    /** 401 and 402 reach the caller as ApiError with the status and the server's {"error"} text. */
    @Test fun errorStatusAndMessage() {
        val signedOut = failure { Api.me() }
        assertEquals(401, signedOut.status)
        assertEquals("Your session has ended.", signedOut.message)
        val premium = failure { Api.translate(listOf("hola"), "en") }
        assertEquals(402, premium.status)
        assertEquals("Translation is a Premium feature.", premium.message)
    }

    @Test fun unreachableServer() {
        // Binding and then closing a socket yields a port with nothing listening on it.
        val port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // Api.base is set directly here, bypassing Prefs.
        Api.base = "http://127.0.0.1:$port"
        assertEquals("Can’t reach Veep. Check your connection.", failure { Api.me() }.message)
    }

    /** The path id is encoded, the JSON body and token go out, and the reply decodes. */
    @Test fun roundTrip() {
        val msg = runBlocking { Api.saveDoc("m 1/x", "hello", 3) }
        // In the path segment the space becomes + and the slash becomes %2F.
        assertEquals("PUT /api/messages/m+1%2Fx/doc Bearer tok1 {\"text\":\"hello\",\"rev\":3}", seen.single())
        assertEquals("m 1/x", msg.id)
        assertEquals("hello", msg.text)
    }
}
