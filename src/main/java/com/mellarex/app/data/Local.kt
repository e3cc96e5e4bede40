/*
 * Keeps each user's chats and other objects as JSON files under a per-user folder, and builds and
 * opens encrypted backups from them. Saves go first into an in-memory map and are written later by
 * a debounced background job, so reads check that map before the disk. `setUser` picks the folder
 * that every later read, write, listing and wipe uses. A backup gathers both pending and on-disk
 * chats, then gzips the JSON and encrypts it with a key derived from the password.
 */
package com.mellarex.app.data

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * One tiny file per conversation + a debounced flush.
 */
class Local(context: Context) {
    private val root = File(context.filesDir, "store")
    private var uid: String = ""
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = HashMap<String, Job>()
    private val msgList = ListSerializer(Message.serializer())
    /**
     * Holds message lists that are saved but not yet written, keyed by the raw chat id rather than
     * its `safe` form.
     */
    private val unsaved = ConcurrentHashMap<String, List<Message>>()

    /**
     * Resolved on every access from the current `uid` and created if absent, so `setUser` must run
     * before any file work.
     */
    private val dir: File get() = File(root, uid).apply { mkdirs() }

    fun setUser(id: String) { uid = id }
    /**
     * Idempotent: `safe("a/b")` is `"a_b"`, and `safe("a_b")` stays `"a_b"`, which lets
     * `makeBackup` pass names from disk back through `loadMessages`.
     */
    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    fun loadMessages(chat: String): List<Message> {
        unsaved[chat]?.let { return it }
        return runCatching {
            val f = File(dir, "c_${safe(chat)}.json")
            if (f.exists())
                // Messages still pending when read from disk can no longer be in flight, so they
                // come back marked as failed.
                json.decodeFromString(msgList, f.readText()).map { if (it.pending && !it.failed) it.copy(failed = true) else it }
            else emptyList()
        }.getOrDefault(emptyList())
    }
    /**
     * Only the newest 5000 messages reach the file; the full list stays in memory until its write
     * completes.
     */
    fun saveMessages(chat: String, list: List<Message>) {
        unsaved[chat] = list
        later("c_$chat") {
            val current = unsaved[chat] ?: return@later
            writeAtomic(File(dir, "c_${safe(chat)}.json"), json.encodeToString(msgList, current.takeLast(5000)))
            // If a newer list arrived while this write was running, the map entry now
            // differs and the successor's own job will write it; dropping ours is safe.
            unsaved.remove(chat, current)
        }
    }

    /** Whole‑object JSON blobs, written off the UI path. */
    fun <T> saveObj(name: String, ser: KSerializer<T>, o: T) = later(name) { writeAtomic(File(dir, "${safe(name)}.json"), json.encodeToString(ser, o)) }
    private fun writeAtomic(target: File, s: String) {
        val tmp = File(target.parentFile, target.name + ".tmp"); tmp.writeText(s)
        // The text is written to a sibling `.tmp` file and then renamed over the target; if the
        // rename fails, the old target is deleted and the rename is tried once more.
        if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
    }
    /**
     * A read or parse error gives null, the same result as a missing file.
     */
    fun <T> loadObj(name: String, ser: KSerializer<T>): T? = runCatching {
        val f = File(dir, "${safe(name)}.json"); if (f.exists()) json.decodeFromString(ser, f.readText()) else null
    }.getOrNull()

    /** Debounce: only the latest write per key survives a burst of edits. */
    private fun later(name: String, write: () -> Unit) {
        synchronized(pending) {
            val prev = pending[name]; prev?.cancel()
            // Each job waits 400 ms, then joins the job it replaced so that writes to one key
            // never overlap. It removes its map entry only if a newer job has not already replaced
            // it.
            pending[name] = io.launch { delay(400); prev?.join(); runCatching { write() }; synchronized(pending) { if (pending[name] === coroutineContext[Job]) pending.remove(name) } }
        }
    }

    /** Every conversation file on disk. */
    fun allChats(): List<String> = dir.listFiles()?.filter { it.name.startsWith("c_") }?.map { it.name.removePrefix("c_").removeSuffix(".json") } ?: emptyList()

    fun wipe() { File(root, uid).deleteRecursively() }

    // --- Backup / restore: one gzip+AES‑GCM file built from the on‑disk store ---
    //
    // Layout: "WPBK1" | salt(16) | iv(12) | AES‑GCM(gzip(json)).
    // The user password derives the key with PBKDF2-HMAC-SHA256 (250k rounds).
    fun makeBackup(me: User, users: Map<String, User>, password: String, now: String): Pair<ByteArray, Int> {
        // Live keys are raw chat ids, while `allChats` returns `safe` names, so disk names that
        // match a live chat are dropped to avoid loading that chat twice.
        val live = unsaved.keys.toList()
        val msgs = (allChats().filter { n -> live.none { safe(it) == n } } + live).flatMap { loadMessages(it) }
        val snap = Backup(user = me.id, username = me.username, at = now, users = users, msgs = msgs)
        val payload = json.encodeToString(Backup.serializer(), snap).toByteArray(Charsets.UTF_8)
        val gz = gzip(payload)
        // A fresh 16-byte salt and 12-byte IV for each backup give a different key and ciphertext
        // even when the password is the same.
        val rng = SecureRandom(); val salt = ByteArray(16); rng.nextBytes(salt); val iv = ByteArray(12); rng.nextBytes(iv)
        val enc = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, keyFrom(password, salt), GCMParameterSpec(128, iv)) }.doFinal(gz)
        // Returns the file bytes together with the number of messages included.
        return ("WPBK1".toByteArray(Charsets.UTF_8) + salt + iv + enc) to msgs.size
    }

    fun openBackup(bytes: ByteArray, password: String): Backup {
        if (bytes.size < 40) throw IllegalArgumentException("This isn’t a Veep backup file.")
        if (String(bytes, 0, 5, Charsets.UTF_8) != "WPBK1") throw IllegalArgumentException("This isn’t a Veep backup file.")
        // The header holds 5 marker bytes, the salt at bytes 5–20 and the IV at bytes 21–32;
        // everything from byte 33 onward is ciphertext plus the GCM tag.
        val salt = bytes.copyOfRange(5, 21)
        val iv = bytes.copyOfRange(21, 33)
        val gz = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, keyFrom(password, salt), GCMParameterSpec(128, iv)) }.doFinal(bytes.copyOfRange(33, bytes.size))
        } catch (_: Exception) { throw IllegalArgumentException("Wrong password for this backup.") }
        // Decompresses only when the data begins with the gzip magic bytes 1f 8b; otherwise it is
        // read as plain UTF-8 JSON.
        val text = if (gz.size > 2 && gz[0] == 0x1f.toByte() && gz[1] == 0x8b.toByte()) String(gunzip(gz), Charsets.UTF_8) else String(gz, Charsets.UTF_8)
        return runCatching { json.decodeFromString(Backup.serializer(), text) }.getOrElse { throw IllegalArgumentException("This backup file is damaged.") }
    }
    private fun keyFrom(password: String, salt: ByteArray): SecretKeySpec {
        // 250,000 PBKDF2 iterations produce a 256-bit AES key.
        val spec = PBEKeySpec(password.toCharArray(), salt, 250_000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }
    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(b) } }.toByteArray()
    private fun gunzip(b: ByteArray) = GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }

    /**
     * `makeBackup` never sets `chats`, so backups it writes always carry an empty object there.
     */
    @Serializable
    data class Backup(val app: String = "mellarex", val v: Int = 1, val user: String = "", val username: String = "",
        val at: String = "", val chats: JsonObject = JsonObject(emptyMap()),
        val users: Map<String, User> = emptyMap(), val msgs: List<Message> = emptyList())

    companion object {
        /**
         * A shared serializer for string maps, suited to `saveObj` and `loadObj`.
         */
        val stringMap: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    }
}
