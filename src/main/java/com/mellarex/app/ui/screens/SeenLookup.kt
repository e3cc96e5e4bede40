package com.mellarex.app.ui.screens

import com.mellarex.app.data.Group

// Read receipts for a message id.
internal class SeenLookup(
    private val group: Group,
    private val seenHere: Map<String, Any?>,
    private val seenAnchor: String,
) : (String) -> List<Any?> {
    /**
     * Binds group and seen data so callers pass only the id.
     */
    override fun invoke(id: String): List<Any?> = seenFor(group, seenHere, seenAnchor, id)
}
