package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mellarex.app.data.Picked

private class AttachPlaceCallback(
    private val tray: SnapshotStateList<Attached>,
    private val old: Attached,
) : Function3<Picked, Double, Double, Unit> {
    /**
     * If old is still in the tray, the new one replaces it at the same position. If old was
     * removed meanwhile, the new one is appended.
     */
    override operator fun invoke(pk: Picked, d: Double, ur: Double) {
        val at = tray.indexOf(old)
        val new = Attached(android.net.Uri.fromFile(pk.file), pk, d, ur)
        if (at >= 0) tray[at] = new else tray.add(new)
    }
}
