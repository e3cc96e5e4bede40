/*
 * Turns an item content-type callback into an index one, returning contentType(items[index]).
 */
package com.mellarex.app.ui.screens

internal class GroupListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
