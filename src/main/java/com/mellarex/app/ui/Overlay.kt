package com.mellarex.app.ui

import android.net.Uri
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
}
