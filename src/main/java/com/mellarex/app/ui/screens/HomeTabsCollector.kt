package com.mellarex.app.ui.screens

import com.mellarex.app.ui.Nav

import kotlinx.coroutines.flow.FlowCollector

/** Writes each emitted tab index into [Nav.tab]. */
internal object HomeTabsCollector : FlowCollector<Int> {
  /**
   * The last emitted index wins; it is stored as given.
   */
  override suspend fun emit(value: Int) {
    Nav.tab.value = value
  }
}
