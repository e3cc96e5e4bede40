package com.mellarex.app.ui.screens

/** No-op handler for AlbumBubble; always returns null. */
internal val AlbumBubbleNoOpHandler: (String) -> Nothing? = { null }
