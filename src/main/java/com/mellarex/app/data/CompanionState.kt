/*
 * Immutable companion snapshot holding an optional config, message turns and a busy flag; the
 * defaults give an empty, idle state.
 */
package com.mellarex.app.data

data class CompanionState(val cfg: CompanionCfg? = null, val msgs: List<CompanionTurn> = emptyList(), val busy: Boolean = false)
