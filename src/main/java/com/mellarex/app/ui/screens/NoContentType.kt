package com.mellarex.app.ui.screens

// Default content type: null for every item.
private object NullItemContentType : (Any?) -> Any? {
    /**
     * Every item shares the null type, so all may reuse each other's composition.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
