/*
 * Stores the given member in shared Compose state, marking it selected for whatever reads that
 * state.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.AdminMember

class AdminGroupSelectMemberAction(
    private val m: AdminMember,
    private val memberState: MutableState<AdminMember?>,
) : () -> Unit {
    override fun invoke() {
        memberState.value = m
    }
}
