/*
 * Adapts a two-argument key function into a per-index lookup over the turn list.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.CompanionTurn

class CompanionItemKey(
    private val key: (Int, CompanionTurn) -> Any,
    private val items: List<CompanionTurn>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
