/*
 * Function object that maps any item to a null content type.
 */
package com.mellarex.app.ui.screens

internal class GroupInfoDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
