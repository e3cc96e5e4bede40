/*
 * Orders chat entries by thenBy, falling back to most recent activity only when thenBy reports a
 * tie.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.ts

internal class ActivityComparator(
    private val thenBy: Comparator<Map.Entry<String, ChatRow>>,
) : Comparator<Map.Entry<String, ChatRow>> {
    override fun compare(a: Map.Entry<String, ChatRow>, b: Map.Entry<String, ChatRow>): Int {
        val base = thenBy.compare(a, b)
        if (base != 0) return base
        // Newest activity first: the later of the last message and the group's creation.
        val aa = ts(b.value.last?.createdAt).coerceAtLeast(ts(b.value.group?.createdAt))
        val bb = ts(a.value.last?.createdAt).coerceAtLeast(ts(a.value.group?.createdAt))
        return compareValues(aa, bb)
    }
}
