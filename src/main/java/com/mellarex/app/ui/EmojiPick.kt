package com.mellarex.app.ui

/** Forwards a picked emoji to the callback and records it as recently used. */
internal class EmojiPick(private val onPick: (String) -> Unit) : (String) -> Unit {
    /**
     * The callback fires first, then Emoji.used records the emoji as recent.
     */
    override fun invoke(e: String) {
        onPick(e)
        Emoji.used(e)
    }
}
