package com.mellarex.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mellarex.app.data.User
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette

/** Person row in the picker, with an animated selection mark. */
class PeoplePickerItem(
    private val items: List<Any?>,
    private val picked: SnapshotStateList<String>,
    private val palette: Palette
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every item must be a User; any other item throws ClassCastException here.
        val u = items[index] as User
        // Selection is tracked by user id. Reading the snapshot list recomposes this row when
        // picks change.
        val sel = picked.contains(u.id)
        // Animates from 0 to 1 as the person becomes picked.
        val mark = animateFloatAsState(if (sel) 1f else 0f, Motion.pop(), label = "pk")
        // The toggle captures sel, so it must be rebuilt on every selection change to avoid
        // flipping a stale state.
        PersonRow(
            user = u,
            trailing = {
                PickerRowIcon(sel, palette, mark)
            },
            // Click handler, remembered per selection state and user.
            onClick = remember(sel, u) { PickerToggle(sel, picked, u) }
        )
    }
}
