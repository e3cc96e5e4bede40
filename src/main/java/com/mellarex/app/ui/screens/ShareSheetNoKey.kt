package com.mellarex.app.ui.screens

/** Returns null for every item. */
object ShareSheetNoKey : Function1<Any?, Any?> {
    /**
     * Every item maps to null, whatever its value or type.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
