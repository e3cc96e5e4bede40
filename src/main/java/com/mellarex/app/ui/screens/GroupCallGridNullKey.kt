package com.mellarex.app.ui.screens

/** Returns null for every item. */
private object GroupCallGridNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to its default position-based key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
