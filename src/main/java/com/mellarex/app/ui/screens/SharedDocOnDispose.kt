/*
 * Acts as a DisposableEffect result whose dispose launches a background save of the editor text
 * through saveDocQuietly on Repo.scope.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.mellarex.app.data.Repo

import kotlinx.coroutines.launch

internal class SharedDocOnDispose(
    private val canSave: Boolean,
    private val field: MutableState<TextFieldValue>,
    private val saved: MutableState<String>,
    private val id: String,
    private val rev: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        val t = field.value.text
        // The save is skipped when saving is not allowed, when the text equals the last saved
        // copy, or when it is blank (for example, only spaces).
        if (canSave && t != saved.value && t.isNotBlank())
            Repo.scope.launch { saveDocQuietly(id, t, rev) }
    }
}
