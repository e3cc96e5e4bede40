package com.mellarex.app.ui.screens

// Content-type callback that yields null for every item.
internal object NoContentType : (Any?) -> Any?
    { override fun invoke(p1: Any?): Any? = null }
