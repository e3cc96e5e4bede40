package com.mellarex.app.data

/**
 * Every field has a default, so CompanionState() is the empty, idle state.
 */
data class CompanionState(val cfg: CompanionCfg? = null, val msgs: List<ChatMsg> = emptyList(), val busy: Boolean = false)
