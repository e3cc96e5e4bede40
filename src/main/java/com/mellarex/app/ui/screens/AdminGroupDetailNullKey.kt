/*
 * Function object that ignores its argument and always returns null.
 */
package com.mellarex.app.ui.screens

object AdminGroupDetailNullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
