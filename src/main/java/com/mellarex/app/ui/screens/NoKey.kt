package com.mellarex.app.ui.screens

// Callback that yields null for every item.
internal object NoKey : (Any?) -> Nothing? { override fun invoke(p1: Any?) = null }
