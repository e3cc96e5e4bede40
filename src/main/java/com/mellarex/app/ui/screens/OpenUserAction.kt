/*
 * Invoking it writes user.id into the shared openUser state, and each call overwrites any value
 * already stored there.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.User

private class OpenUserAction(
    private val user: User,
    private val openUser: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = run { openUser.value = user.id }
}
