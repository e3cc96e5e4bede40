package com.mellarex.app

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.mellarex.app.call.CallBubble
import com.mellarex.app.call.Calls
import com.mellarex.app.call.Phase
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Emoji
import com.mellarex.app.ui.Lock
import com.mellarex.app.ui.MusicPlayer
import com.mellarex.app.ui.Nav
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Application that also hands Coil its process-wide ImageLoader through ImageLoaderFactory.
 */
class App : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()

        // Crash capture. Anything that kills the app leaves a note on disk
        // describing what was on screen. We chain to the previous handler
        // afterwards, so the default handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Everything runs inside runCatching, so a failure while writing the note never skips the
        // call to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // The trace is capped at 12,000 characters to keep the note small.
                val report = Log.getStackTraceString(error).take(12_000)
                // Navigation state may itself be broken mid-crash. A failure here yields "?" and
                // the note is still written.
                val page = runCatching {
                    val top = Nav.stack.lastOrNull()
                    // With an empty stack the current tab stands in, as "tab " plus its value. An
                    // open overlay appends " + " and its class name.
                    val name = top?.key ?: "tab ${Nav.tab.value}"
                    val over = Nav.overlay.value?.let { " + ${it::class.simpleName}" } ?: ""
                    "$name$over"
                }.getOrDefault("?")
                // writeText replaces the file, so only the most recent crash is kept.
                File(filesDir, "last_crash.txt").writeText(
                    buildString {
                        append("Veep 1.0.74 (1074) · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}\n")
                        append("thread: ${thread.name}\n")
                        append("screen: $page\n\n")
                        append(report)
                    },
                )
            }
            previous?.uncaughtException(thread, error)
        }

        // Runs before KeepAlive.start, which reads Repo.prefs through wanted().
        Repo.init(this)
        Notifier.channels(this)
        Sfx.init(this)
        // Warm the emoji groups off the main thread so the picker doesn't compute them on first open.
        Repo.scope.launch(Dispatchers.Default) { runCatching { Emoji.getGroups() } }
        Push.init(this)
        // The channel must exist before start, because the service's notification posts to
        // "connection".
        KeepAlive.channel(this)
        KeepAlive.start(this)
        // These callbacks fire when the whole process enters or leaves the foreground, not once
        // per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                CallBubble.hide(this@App)
                Repo.onForeground(true)
                Lock.onForeground()
            }
            override fun onStop(owner: LifecycleOwner) {
                Repo.onForeground(false)
                // A live call survives the app going to the background, as a floating widget
                // you tap to come back. An incoming one that hasn't been answered doesn't.
                if (Calls.state.value?.let { it.phase != Phase.Ended && it.phase != Phase.Incoming } == true) {
                    CallBubble.show(this@App)
                }
                Shortcuts.update(this@App)
                // Music stops when the app leaves the foreground.
                Repo.scope.launch(Dispatchers.Main) {
                    MusicPlayer.pause()
                }
                Lock.onBackground()
            }
        })
    }

    override fun newImageLoader(): ImageLoader {
        // The Api client, plus a counter for the bytes downloaded from /api/files/.
        val bytes = Api.http.newBuilder()
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // Only network responses reach this interceptor. Bodies of unknown length (-1) or
                // zero length are not counted.
                if (chain.request().url.encodedPath.startsWith("/api/files/")) {
                    (response.body?.contentLength() ?: -1L).takeIf { it > 0 }?.let { Repo.addData(it) }
                }
                response
            }.build()
        return ImageLoader.Builder(this)
            .okHttpClient(bytes)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).build() }
            .diskCache {
                // 300 * 1024 * 1024 = 314,572,800 bytes, kept under cacheDir/img.
                DiskCache.Builder().directory(cacheDir.resolve("img")).maxSizeBytes(300L * 1024 * 1024).build()
            }
            .components { add(VideoFrameDecoder.Factory()) }
            .crossfade(180)
            .respectCacheHeaders(false)
            .build()
    }
}
