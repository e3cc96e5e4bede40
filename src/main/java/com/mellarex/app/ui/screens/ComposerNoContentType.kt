/*
 * A content-type function that gives every item null, whatever is passed.
 */
package com.mellarex.app.ui.screens

object ComposerNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
