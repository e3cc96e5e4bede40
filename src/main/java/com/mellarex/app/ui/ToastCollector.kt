/*
 * Appends every emitted Toast to the end of a snapshot list, keeping them in arrival order.
 */
package com.mellarex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mellarex.app.data.Toast
import kotlinx.coroutines.flow.FlowCollector

class ToastCollector(private val queue: SnapshotStateList<Toast>) : FlowCollector<Toast> {
  override suspend fun emit(value: Toast) {
    queue.add(value)
  }
}
