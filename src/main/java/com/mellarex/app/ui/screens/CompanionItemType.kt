package com.mellarex.app.ui.screens

import com.mellarex.app.data.CompanionTurn

/**
 * A null type for every turn puts all bubbles in one reuse pool.
 */
class CompanionItemType(private val items: List<CompanionTurn>) : (Int) -> Any? {
    // Reads the item only for its index check; turns carry no content type.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
