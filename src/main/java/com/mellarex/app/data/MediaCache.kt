/*
 * Creates one shared disk cache on first use and builds ExoPlayer instances whose media reads go
 * through it, falling back to HTTP on a miss. prefetch writes the first bytes of a URL into that
 * same cache in the background, so a player started later can read them from disk. Both paths get
 * the cache through cache(context), which returns the same instance after the first call.
 */
package com.mellarex.app.data

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

// Disk cache shared by all players, so prefetched segments are reused on playback.
@OptIn(UnstableApi::class)
object MediaCache {
    @Volatile
    private var cache: SimpleCache? = null
    /**
     * One-at-a-time view of the IO pool, so prefetch downloads run in sequence.
     */
    private val ahead = Dispatchers.IO.limitedParallelism(1)

    /**
     * Double-checked locking: the second check inside the lock keeps two threads from each opening
     * a SimpleCache on the same folder; the evictor caps it at 250 MiB.
     */
    internal fun cache(context: Context) = cache ?: synchronized(this) {
        cache ?: SimpleCache(
            File(context.cacheDir, "media"),
            LeastRecentlyUsedCacheEvictor(250L * 1024 * 1024),
            StandaloneDatabaseProvider(context),
        ).also { cache = it }
    }

    internal fun source(context: Context): CacheDataSource.Factory {
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("Veep-Android")
        // On a cache read error, the request continues from upstream.
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, upstream))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Playback starts with 250 ms buffered, or with 1 s buffered after a rebuffer.
     */
    fun player(c: Context): ExoPlayer =
        ExoPlayer.Builder(c)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source(c)))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 15_000,
                        /* maxBufferMs = */ 120_000,
                        /* bufferForPlaybackMs = */ 250,
                        /* bufferForPlaybackAfterRebufferMs = */ 1_000,
                    ).build(),
            ).build()

    fun prefetch(c: Context, url: String, bytes: Long = 320_000L) {
        if (!url.startsWith("http")) return
        Repo.scope.launch(ahead) {
            // A failing check counts as not cached; download errors below are swallowed.
            if (runCatching { cache(c).isCached(url, 0, bytes) }.getOrNull() == true) return@launch
            runCatching {
                val spec = DataSpec.Builder().setUri(Uri.parse(url)).setLength(bytes).build()
                CacheWriter(source(c).createDataSource(), spec, null, null).cache()
            }
        }
    }
}
