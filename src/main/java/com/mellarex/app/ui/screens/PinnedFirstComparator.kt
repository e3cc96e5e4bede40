/*
 * Sorts pinned entries before unpinned ones. If a is pinned and b is not, compareValues(0, 1) is
 * negative, so a comes first; two pinned or two unpinned entries tie.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.ChatRow

internal class PinnedFirstComparator(private val pinned: List<String>) : Comparator<Map.Entry<String, ChatRow>> {
    override fun compare(a: Map.Entry<String, ChatRow>, b: Map.Entry<String, ChatRow>): Int {
        return compareValues(if (pinned.contains(b.key)) 1 else 0, if (pinned.contains(a.key)) 1 else 0)
    }
}
