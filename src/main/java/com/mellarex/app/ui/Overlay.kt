package com.mellarex.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.mellarex.app.data.Message
import com.mellarex.app.ui.screens.EditTarget

/** Fullscreen layers shown through [Nav.overlay]. */
sealed class Overlay {
    data class MediaView(val chat: String, val messageId: String) : Overlay()
    /**
     * start indexes into owners; story optionally names the story to open first.
     */
    data class Stories(val owners: List<String>, val start: Int, val story: String? = null) : Overlay()
    /** Image editor for [uri] with an [EditTarget]. */
    data class Edit(val uri: Uri, val target: EditTarget) : Overlay()
    /** A photo or video that isn't a chat message: [loadBytes] fetches it, [name] titles it. */
    data class RemoteMedia(val loadBytes: suspend () -> ByteArray?, val name: String) : Overlay()
    /** The chat list over the current screen. */
    data object Chats : Overlay()
    /** Pick someone to chat with, from [replyTo] when a message led there. */
    data class NewChat(val replyTo: Message? = null) : Overlay()
    /** Any other full-screen layer. */
    class Custom(val content: @Composable () -> Unit) : Overlay()
}
