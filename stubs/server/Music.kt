// The replacement backend (stand-in for the app's server): the story music search. The app asks an Openverse-style
// GET /v1/audio/?q=… (its address is the setting Prefs.musicUrl); the answer lists the audio files of the server's
// music folder whose name holds every word asked for, in Openverse's result shape, each streamed from /music/.
package com.mellarex.server

import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import javax.sound.sampled.AudioSystem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun audioType(f: File) = when (f.extension.lowercase()) { "wav" -> "audio/wav"; "mp4" -> "audio/mp4"; else -> "audio/mp4" }

/** Length in milliseconds: WAV through javax.sound, MP4/M4A from the movie header box; 0 when unknown. */
private fun durationMs(f: File): Long = runCatching {
    if (f.extension.lowercase() == "wav") AudioSystem.getAudioFileFormat(f).let { (it.frameLength * 1000L / it.format.frameRate).toLong() }
    else RandomAccessFile(f, "r").use { r ->
        val b = ByteArray(minOf(r.length(), 4L shl 20).toInt()).also { r.readFully(it) }
        val i = String(b, Charsets.ISO_8859_1).indexOf("mvhd")
        check(i >= 0)
        fun u32(at: Int) = ((b[at].toLong() and 0xff) shl 24) or ((b[at + 1].toLong() and 0xff) shl 16) or ((b[at + 2].toLong() and 0xff) shl 8) or (b[at + 3].toLong() and 0xff)
        val v1 = b[i + 4].toInt() == 1
        val scale = u32(i + if (v1) 24 else 16)
        val dur = if (v1) (u32(i + 28) shl 32) or u32(i + 32) else u32(i + 20)
        dur * 1000 / scale
    }
}.getOrDefault(0)

fun Server.music(c: Call): JsonElement? = if (!c.on("GET /v1/audio")) null else {
    val words = c.q["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
    val size = c.q["page_size"]?.toIntOrNull() ?: 20
    val found = musicDir?.listFiles { f -> f.isFile && f.extension.lowercase() in setOf("m4a", "mp4", "wav") }.orEmpty()
        .sortedBy { it.name }.filter { f -> words.all { it in f.nameWithoutExtension.lowercase() } }.take(size)
    buildJsonObject {
        put("result_count", found.size)
        put("results", JsonArray(found.map { f ->
            val name = f.nameWithoutExtension
            val url = "$address/music/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
            buildJsonObject {
                put("id", name)
                put("title", name.substringAfter(" - "))
                put("creator", if (" - " in name) name.substringBefore(" - ") else "")
                put("url", url)
                put("foreign_landing_url", url)
                put("license", "cc0")
                put("license_version", "1.0")
                put("license_url", "https://creativecommons.org/publicdomain/zero/1.0/")
                put("duration", durationMs(f))
                put("provider", "local")
                put("thumbnail", "")
            }
        }))
    }
}
