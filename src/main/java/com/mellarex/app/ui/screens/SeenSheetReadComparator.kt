package com.mellarex.app.ui.screens

import androidx.compose.runtime.State
import com.mellarex.app.data.Group

/** Orders keys by their read time in the group, ascending; missing entries count as 0. */
class SeenSheetReadComparator(
    private val group: Group,
    private val reads: State<Map<String, Map<String, Long>>>,
) : Comparator<String> {
    /**
     * Keys without a read time sort before any positive time; the map is reread on every
     * comparison.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            reads.value[group.id]?.get(a) ?: 0L,
            reads.value[group.id]?.get(b) ?: 0L,
        )
}
