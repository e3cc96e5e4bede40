package com.mellarex.app.ui.screens

/** Default types provider: every item has the same type. */
private object PhotoEditorNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
