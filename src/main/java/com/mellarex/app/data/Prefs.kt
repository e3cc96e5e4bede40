package com.mellarex.app.data

import android.content.Context
import com.mellarex.app.ui.MusicLibrary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("wp.prefs", Context.MODE_PRIVATE)

    private val state = MutableStateFlow(load())
    val flow: StateFlow<Settings> = state
    val value: Settings get() = state.value

    /**
     * Missing or unreadable stored settings fall back to defaults instead of throwing.
     */
    private fun load(): Settings = runCatching {
        json.decodeFromString(Settings.serializer(), sp.getString("s", "{}")!!)
    }.getOrDefault(Settings())

    /**
     * Memory state changes first so collectors see it at once; the disk write via apply is
     * asynchronous.
     */
    fun update(f: (Settings) -> Settings) {
        val next = f(state.value)
        state.value = next
        sp.edit().putString("s", json.encodeToString(Settings.serializer(), next)).apply()
    }

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var meJson: String?
        get() = sp.getString("me", null)
        set(v) = sp.edit().putString("me", v).apply()

    var fcmToken: String?
        get() = sp.getString("fcm", null)
        set(v) = sp.edit().putString("fcm", v).apply()

    /** Server address; Api.base follows it, and falls back to Api.HOST while it is unset. */
    var serverUrl: String?
        get() = sp.getString("server", null)
        set(v) { sp.edit().putString("server", v).apply(); Api.base = v ?: Api.HOST }

    /** Story music search address; MusicLibrary follows it, and falls back to MusicLibrary.HOST while it is unset. */
    var musicUrl: String?
        get() = sp.getString("music", null)
        set(v) { sp.edit().putString("music", v).apply(); MusicLibrary.base = v ?: MusicLibrary.HOST }

    /** Blueprint address; fetchBlueprint falls back to the web host it names while this is unset. */
    var blueprintUrl: String?
        get() = sp.getString("blueprint", null)
        set(v) { sp.edit().putString("blueprint", v).apply() }

    init {
        serverUrl?.let { Api.base = it }
        musicUrl?.let { MusicLibrary.base = it }
    }
}
