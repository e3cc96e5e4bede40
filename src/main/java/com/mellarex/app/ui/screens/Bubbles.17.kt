package com.mellarex.app.ui.screens

// Rethrows the given throwable unchanged, typed as any throwable the caller needs.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // The erased cast never fails, so the function never returns normally.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}
