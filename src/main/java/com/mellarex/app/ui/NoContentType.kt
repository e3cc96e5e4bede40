package com.mellarex.app.ui

/** Default content type for lazy list items: none. */
class NoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
