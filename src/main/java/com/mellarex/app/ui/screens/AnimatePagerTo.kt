package com.mellarex.app.ui.screens

import androidx.compose.foundation.pager.PagerState

import com.mellarex.app.ui.Motion

/** Animated scroll to the given page. */
private suspend fun animatePagerTo(pager: PagerState, targetPage: Int) {
  // Overrides the pager's default animation spec with Motion.enter(380).
  pager.animateScrollToPage(targetPage, animationSpec = Motion.enter(380))
}
