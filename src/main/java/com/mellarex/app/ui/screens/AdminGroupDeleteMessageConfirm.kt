package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.Message

import kotlinx.coroutines.CoroutineScope

class AdminGroupDeleteMessageConfirm(
    private val m: Message,
    private val scope: CoroutineScope,
    private val id: String,
    private val infoState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here; the delete action goes to AdminGroupDetailAct with scope, id
        // and infoState.
        AdminGroupDetailAct(scope, id, infoState, AdminGroupDeleteMessageAction(m))
    }
}
