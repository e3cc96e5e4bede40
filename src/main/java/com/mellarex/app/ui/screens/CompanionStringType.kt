/*
 * A function object that ignores its argument and always returns null.
 */
package com.mellarex.app.ui.screens

object CompanionStringType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
