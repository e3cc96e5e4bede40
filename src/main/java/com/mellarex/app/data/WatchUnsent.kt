/*
 * Delegates directly to Repo.watchUnsent, suspending for as long as that call does.
 */
package com.mellarex.app.data

// ── MESSAGES ─────────────────────────────────────────────────────────────
internal class WatchUnsent {
    suspend operator fun invoke() {
        Repo.watchUnsent()
    }
}
