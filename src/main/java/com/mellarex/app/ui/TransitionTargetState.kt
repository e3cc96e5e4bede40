/*
 * Function-typed reader returning the transition's target state, fresh on each call.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.Transition

class TransitionTargetState(private val transition: Transition<*>) : () -> Any? {
  override fun invoke(): Any? = transition.targetState
}
