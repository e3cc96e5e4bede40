package com.mellarex.app.ui.screens

import com.mellarex.app.data.Group

// Read receipts for a message id.
internal class SeenLookup(
    private val group: Group?,
    private val seenHere: Map<String, List<String>>,
    private val seenAnchor: String?,
) : (String) -> List<String>? {
    /**
     * Binds group and seen data so callers pass only the id.
     */
    override fun invoke(id: String): List<String>? = seenFor(group, seenHere, seenAnchor, id)
}

/** Readers to show on message [id]: in a group those whose mark sits there; one-to-one, from the message itself. */
internal fun seenFor(group: Group?, seenHere: Map<String, List<String>>, seenAnchor: String?, id: String): List<String>? =
    if (group != null) seenHere[id] else null
