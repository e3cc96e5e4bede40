package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/** One attachment thumbnail in the composer's tray. */
class ComposerItemTray(
    private val items: List<Any>,
    private val chat: String,
    private val tray: SnapshotStateList<Attached>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every tray item must be an Attached; anything else throws ClassCastException.
        val a = items[i] as Attached
        // The remember keys rebuild each callback only when its inputs change.
        TrayItem(
            a.uri,
            remember(a, chat, tray) { trayTapAction(a, chat, tray) },
            remember(tray, a) { trayRemoveAction(tray, a) },
        )
    }
}
