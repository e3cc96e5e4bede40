package com.mellarex.app.ui.screens

/**
 * Typed content-type function that ignores its argument and always returns null.
 */
internal val NoContentTypeGroup3: (Any?) -> Nothing? = {
        _: Any? ->
    null
}
