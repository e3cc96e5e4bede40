package com.mellarex.app.ui

import com.mellarex.app.data.StoryMusic
import com.mellarex.app.data.json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * CC-licensed music search for Story background tracks, backed by the keyless Openverse audio API.
 * Every result carries a landing page and license URL for attribution.
 */
object MusicLibrary {

    /** A track parsed from an Openverse audio result. */
    data class Track(
        val id: String,
        val title: String,
        val artist: String,
        /** Stream/download URL. */
        val url: String,
        /** Openverse landing page of the track, used for attribution. */
        val page: String,
        /** Short attribution label, e.g. "CC BY 4.0" / "CC0". */
        val license: String,
        /** The CC license URL — required for attribution. */
        val licenseUrl: String,
        val seconds: Double,
        /** The hosting source, first letter capitalized. */
        val provider: String,
        /** Thumbnail URL, or "" when absent. */
        val cover: String,
    )

    /** Suggested search moods. */
    val MOODS = listOf("Chill", "Happy", "Love", "Lo-fi", "Upbeat", "Acoustic", "Piano", "Cinematic", "Summer", "Dance", "Hip hop", "Sad", "Rock", "Jazz")

    /**
     * callTimeout bounds the whole call, including reading the body, not just the connect.
     */
    internal val http: OkHttpClient by lazy { OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build() }

    /** The Openverse API, used while Prefs.musicUrl is unset. */
    const val HOST = "https://api.openverse.org"

    /** Search address, no trailing slash: Prefs.musicUrl when set (see Prefs), else HOST. */
    @Volatile var base: String = HOST
        set(v) { field = v.trimEnd('/'); cache.clear() }

    /** In-memory result cache keyed by search address and normalized query. */
    private val cache = ConcurrentHashMap<String, List<Track>>()

    /**
     * Search Openverse's CC-licensed audio. Returns tracks with an https URL (or one on the search server itself) that are at least 20 s long,
     * deduped on title+artist (case-insensitive). Throws when rate-limited or on a network/parse failure.
     */
    suspend fun search(query: String): List<Track> {
        // Normalizing first lets " Chill" and "chill" share one cache entry.
        val q = query.trim().lowercase()
        // Failed searches throw before the write below, so only successful results are cached, and
        // a retry hits the network again.
        val b = base
        cache["$b|$q"]?.let { return it }
        val tracks = withContext(Dispatchers.IO) {
            val url = "$b/".toHttpUrl().newBuilder()
                .addPathSegments("v1/audio/")
                .addQueryParameter("q", q.ifEmpty { "chill" })
                .addQueryParameter("license", "cc0,by")      // CC0 and CC BY only
                .addQueryParameter("category", "music")
                .addQueryParameter("page_size", "20")
                .build()
            val req = Request.Builder().url(url).header("User-Agent", "Veep-Android (story music)").build()
            http.newCall(req).execute().use { r ->
                if (r.code == 429) throw IllegalStateException("Music search is busy. Try again in a minute.")
                if (!r.isSuccessful) throw IllegalStateException("Couldn’t load music right now.")
                val root = json.parseToJsonElement(r.body!!.string()).jsonObject
                // A result that fails to map is dropped instead of failing the whole search, but a
                // response without "results" throws.
                root["results"]!!.jsonArray.mapNotNull { runCatching { it.jsonObject.track() }.getOrNull() }
            }
        }.filter { (it.url.startsWith("https://") || it.url.startsWith("$b/")) && it.seconds >= 20.0 }
        // Dedup runs after filtering and keeps the first surviving copy in API order.
        val deduped = tracks.distinctBy { "${it.title}|${it.artist}".lowercase() }
        cache["$b|$q"] = deduped
        return deduped
    }

    // ── Mapping ─────────────────────────────────────────────────────────────────────────────────

    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Duration arrives in milliseconds, so 183000 becomes 183.0 seconds. A missing duration maps
     * to 0.0, which the 20 s filter in search then rejects.
     */
    internal fun JsonObject.track(): Track {
        val lic = str("license").lowercase()
        val ver = str("license_version")
        // For example, "by" with "4.0" gives "CC BY 4.0". With no version, trim leaves "CC BY",
        // and with no license at all the label is just "CC".
        val ligLicense = if (lic == "cc0") "CC0" else "CC ${lic.uppercase()} $ver".trim()
        return Track(
            id = str("id"),
            title = str("title").ifBlank { "Untitled" },
            artist = str("creator").ifBlank { "Unknown artist" },
            url = str("url"),
            page = str("foreign_landing_url"),
            license = ligLicense,
            licenseUrl = str("license_url"),
            seconds = ((this["duration"]?.jsonPrimitive?.doubleOrNull) ?: 0.0) / 1000.0,
            provider = str("provider").replaceFirstChar { it.uppercase() },
            cover = str("thumbnail"),
        )
    }

    /** Project a [Track] to the persisted [StoryMusic] (the story keeps no volume of its own). */
    fun toStory(t: Track, volume: Double): StoryMusic = StoryMusic(
        title = t.title, artist = t.artist, url = t.url,
        page = t.page, license = t.license, licenseUrl = t.licenseUrl,
    )
}
