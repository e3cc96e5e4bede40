/*
 * Content-type lambda that returns null for any item passed to it.
 */
package com.mellarex.app.ui.screens

object BlueprintItem5 : (Any?) -> Any? {

    override fun invoke(obj: Any?): Nothing? = null
}
