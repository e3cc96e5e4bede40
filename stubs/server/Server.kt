// The replacement backend (stand-in for the app's server, which isn't part of the project): the HTTP API and the
// /api/ws socket, all state in memory, bound to 127.0.0.1. This file: the HTTP plumbing, auth, files and main().
package com.mellarex.server

import com.mellarex.app.data.AdminSettings
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Report
import com.mellarex.app.data.Scheduled
import com.mellarex.app.data.Story
import com.mellarex.app.data.User
import com.mellarex.app.data.DocVersion
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoWSD
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.fixedRateTimer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refusal: the status code and the human text of the `{"error": …}` body. */
class Http(val code: Int, msg: String) : Exception(msg)

fun fail(code: Int, msg: String): Nothing = throw Http(code, msg)

val J = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true; isLenient = true; encodeDefaults = true }

inline fun <reified T> out(v: T): JsonElement = J.encodeToJsonElement(v)

val OK: JsonElement = buildJsonObject { put("ok", true) }

private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Timestamps are ISO-8601 UTC strings with millis, so they also sort as strings. */
fun iso(ms: Long = System.currentTimeMillis()): String = FMT.format(Instant.ofEpochMilli(ms))

fun ms(s: String?): Long = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L

fun sha(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** Overlays the [keys] of a JSON body on a serializable value. */
inline fun <reified T> T.merge(body: JsonObject, vararg keys: String): T =
    J.decodeFromJsonElement(JsonObject(J.encodeToJsonElement(this).jsonObject + body.filterKeys { it in keys }))

/** An uploaded multipart part "file": its file name, declared type and bytes. */
class Part(val name: String, val type: String, val bytes: ByteArray)

/** One HTTP request: method, path segments, query, JSON body, the uploaded file, and the caller when signed in. */
class Call(val method: String, val path: List<String>, val q: Map<String, String>, val body: JsonObject, val uid: String?, val part: Part? = null) {
    /** The `*` segments of the route last matched by [on]. */
    var a: List<String> = emptyList()
    val me: String get() = uid ?: fail(401, "Sign in to continue.")

    fun on(spec: String): Boolean {
        val (m, p) = spec.split(' ')
        val want = p.trim('/').split('/')
        if (m != method || want.size != path.size) return false
        val got = mutableListOf<String>()
        for (i in want.indices) if (want[i] == "*") got += path[i] else if (want[i] != path[i]) return false
        a = got
        return true
    }

    fun str(k: String) = (body[k] as? JsonPrimitive)?.contentOrNull
    fun bool(k: String) = (body[k] as? JsonPrimitive)?.booleanOrNull
    fun num(k: String) = str(k)?.toDoubleOrNull()
    fun list(k: String) = (body[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
}

/**
 * The server. [start] binds 127.0.0.1 on [port] (0 picks a free one) and returns the bound port; [stop] ends it.
 * [premiumRequired] makes translate and the companion answer 402 to accounts without premium (all accounts here).
 * [releaseDir] holds release.json and the APKs it names, served at /api/update.
 * [musicDir] holds the audio files ("Artist - Title.m4a", .mp4 or .wav) that the story music search (/v1/audio/) finds, served at /music/.
 */
class Server(private val port: Int = 0, val premiumRequired: Boolean = false, private val releaseDir: File? = null, val musicDir: File? = null) {
    val lock = Any()
    val users = LinkedHashMap<String, User>()
    val passwords = HashMap<String, String>()
    val tokens = HashMap<String, String>()
    val groups = LinkedHashMap<String, Group>()
    val msgs = LinkedHashMap<String, Message>()
    val files = HashMap<String, FileRef>()
    val stories = LinkedHashMap<String, Story>()
    val calls = LinkedHashMap<String, CallLog>()
    val scheduled = LinkedHashMap<String, Scheduled>()
    val timers = HashMap<String, Int>()
    val versions = HashMap<String, MutableList<DocVersion>>()
    /** chat key → user id → when that user last read it. */
    val reads = HashMap<String, MutableMap<String, String>>()
    val invites = HashMap<String, String>()
    val reports = LinkedHashMap<String, Report>()
    val crashes = mutableListOf<String>()
    val push = HashMap<String, MutableSet<String>>()
    val tickets = HashMap<String, String>()
    val adsWatched = HashMap<String, Int>()
    val rooms = HashMap<String, MutableSet<String>>()
    val socks = HashMap<String, MutableList<Live>>()
    var settings = AdminSettings()
    /** Runs after each request is handled, before its reply goes: a test holds one reply back with it. */
    @Volatile var hold: (Call) -> Unit = {}
    private var seq = 0
    private var ticker: Timer? = null
    val dir: File = kotlin.io.path.createTempDirectory("mellarex-files").toFile()

    fun newId(prefix: String) = "$prefix${++seq}"

    fun newToken(uid: String) = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").also { tokens[it] = uid }

    private val http = object : NanoWSD("127.0.0.1", port) {
        override fun openWebSocket(s: NanoHTTPD.IHTTPSession) = Live(this@Server, s, wsUser(s)!!)

        override fun serve(s: NanoHTTPD.IHTTPSession): Response =
            if (isWebsocketRequested(s) && wsUser(s) == null) error(401, "Sign in to open the live link.") else super.serve(s)

        override fun serveHttp(s: NanoHTTPD.IHTTPSession): Response = try { handle(s) } catch (e: Http) {
            error(e.code, e.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace(); error(500, "Something went wrong on the server.")
        }
    }

    /** This server's own address. */
    val address: String get() = "http://127.0.0.1:${http.listeningPort}"

    fun start(): Int {
        http.start(0, true) // no read timeout, so idle sockets stay open
        ticker = fixedRateTimer("ticker", true, 1000, 1000) { synchronized(lock) { tick() } }
        return http.listeningPort
    }

    fun stop() {
        ticker?.cancel()
        http.stop()
        dir.deleteRecursively()
    }

    private fun bearer(token: String?): String? = synchronized(lock) { tokens[token]?.takeIf { it in users } }

    private fun wsUser(s: NanoHTTPD.IHTTPSession): String? = bearer(
        s.headers["sec-websocket-protocol"]?.split(',')?.map { it.trim() }?.firstOrNull { it.startsWith("auth.") }?.removePrefix("auth.")
            ?: s.parms["token"])

    private fun handle(s: NanoHTTPD.IHTTPSession): Response {
        val path = s.uri.trim('/').split('/')
        val range = s.headers["range"]
        if (s.method == NanoHTTPD.Method.GET && path.size == 3 && path[0] == "api") {
            // Files are fetched without a token (images, players): the id is the capability.
            if (path[1] == "files") return synchronized(lock) { files[path[2]] }?.let { serveFile(File(dir, it.id), it.type, range) }
                ?: fail(404, "No such file.")
            if (path[1] == "update" && releaseDir != null) return File(releaseDir, path[2]).takeIf { it.isFile }
                ?.let { serveFile(it, "application/vnd.android.package-archive", range) } ?: fail(404, "No such file.")
        }
        if (s.method == NanoHTTPD.Method.GET && path.size == 2 && path[0] == "music" && musicDir != null)
            return File(musicDir, path[1]).takeIf { it.isFile && it.parentFile == musicDir }?.let { serveFile(it, audioType(it), range) } ?: fail(404, "No such track.")
        val n = s.headers["content-length"]?.toLongOrNull() ?: 0
        if (n > 16 * 1024 * 1024) fail(413, "Files can be up to 15 MB.")
        val raw = if (n > 0) s.inputStream.readNBytes(n.toInt()) else ByteArray(0)
        val ct = s.headers["content-type"].orEmpty()
        var body = JsonObject(emptyMap())
        val part = if (ct.startsWith("multipart/")) filePart(raw, ct.substringAfter("boundary=").substringBefore(';').trim('"')) else null
        val text = if (part == null) String(raw, Charsets.UTF_8) else ""
        if (text.isNotBlank()) body = runCatching { J.parseToJsonElement(text).jsonObject }
            .getOrElse { fail(400, "The request body isn't a JSON object.") }
        val auth = s.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val c = Call(s.method.name, path, s.parms, body, bearer(auth), part)
        val reply = synchronized(lock) { route(c) }
        hold(c)
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", reply.toString())
    }

    private fun route(c: Call): JsonElement =
        accounts(c) ?: chats(c) ?: groupRoutes(c) ?: storyRoutes(c) ?: extras(c) ?: admin(c) ?: music(c)
            ?: if (c.on("GET /api/update") && releaseDir != null) J.parseToJsonElement(File(releaseDir, "release.json").takeIf { it.isFile }?.readText()
                ?: fail(404, "No release is published.")) else fail(404, "No such endpoint: ${c.method} /${c.path.joinToString("/")}")

    /** The multipart part named "file" (read as ISO-8859-1 so every byte maps to one char and back). */
    private fun filePart(raw: ByteArray, boundary: String): Part? = String(raw, Charsets.ISO_8859_1).split("--$boundary").firstNotNullOfOrNull { p ->
        val head = p.substringBefore("\r\n\r\n", "")
        if (!head.contains("name=\"file\"")) return@firstNotNullOfOrNull null
        Part(Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty(), Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1)
            ?: "application/octet-stream", p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }

    /** The uploaded part "file", kept in the server's temp folder under a random id. */
    fun upload(c: Call): FileRef {
        c.me
        val p = c.part ?: fail(400, "The upload has no \"file\" part.")
        if (p.bytes.size > 15 * 1024 * 1024) fail(413, "Files can be up to 15 MB.")
        val id = UUID.randomUUID().toString().replace("-", "")
        val f = File(dir, id).apply { writeBytes(p.bytes) }
        val img = if (p.type.startsWith("image/")) runCatching { javax.imageio.ImageIO.read(f) }.getOrNull() else null
        return FileRef(id, p.name, p.type, f.length(), w = img?.width ?: 0, h = img?.height ?: 0).also { files[id] = it }
    }

    private fun serveFile(f: File, type: String, range: String?): Response {
        val len = f.length()
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        val r = if (m == null) NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, FileInputStream(f), len) else {
            val (a, b) = m.destructured
            val start = a.toLongOrNull() ?: maxOf(0, len - (b.toLongOrNull() ?: 0))
            val end = if (a.isEmpty()) len - 1 else minOf(b.toLongOrNull() ?: (len - 1), len - 1)
            if (start > end) return error(416, "That range isn't in the file.").apply { addHeader("Content-Range", "bytes */$len") }
            val ins = FileInputStream(f).apply { skipNBytes(start) }
            NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type, ins, end - start + 1)
                .apply { addHeader("Content-Range", "bytes $start-$end/$len") }
        }
        return r.apply { addHeader("Accept-Ranges", "bytes") }
    }

    private fun error(code: Int, msg: String): Response {
        val st = Response.Status.lookup(code) ?: object : Response.IStatus {
            override fun getDescription() = "$code Error"
            override fun getRequestStatus() = code
        }
        return NanoHTTPD.newFixedLengthResponse(st, "application/json; charset=utf-8", buildJsonObject { put("error", msg) }.toString())
    }
}

/** Runs the server on the port given by -Dport=… or the first argument (default 8080) until killed. */
fun main(args: Array<String>) {
    val port = (System.getProperty("port") ?: args.firstOrNull())?.toIntOrNull() ?: 8080
    val bound = Server(port, System.getProperty("premiumRequired") == "true", System.getProperty("releases")?.let(::File),
        System.getProperty("music")?.let(::File)).start()
    println("Replacement backend on http://127.0.0.1:$bound (socket ws://127.0.0.1:$bound/api/ws)")
    Thread.currentThread().join()
}
