/*
 * Function-typed reader returning the transition's current segment, fresh on each call.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.Transition

class TransitionSegment(private val transition: Transition<*>) : () -> Transition.Segment<*> {
  override fun invoke(): Transition.Segment<*> = transition.segment
}
