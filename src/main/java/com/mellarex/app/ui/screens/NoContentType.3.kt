/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.mellarex.app.ui.screens

internal val NoContentType = {
        _: Any? ->
    null
}
