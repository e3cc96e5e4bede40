/*
 * A function object that ignores its argument and always returns null.
 */
package com.mellarex.app.ui.screens

object ContactsNullKey2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
