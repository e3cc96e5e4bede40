/*
 * Key function that returns null for every item, whatever its argument.
 */
package com.mellarex.app.ui.screens

object WebCallsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
