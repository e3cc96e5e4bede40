/*
 * Fetches a companion reply for the latest turns, appends it to the shared companion state, clears
 * the busy flag and saves the history; failures also clear busy.
 */
package com.mellarex.app.data

import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer

suspend fun sendCompanion(cfg: CompanionCfg, msgs: List<CompanionTurn>) {
    try {
        // Only the newest 40 turns go to the API.
        val reply = Api.companion(cfg, msgs.takeLast(40))
        // Appends to the current state, not to msgs.
        val next = Repo.companion.value.msgs + CompanionTurn("assistant", reply)
        Repo.companion.update { it.copy(msgs = next, busy = false) }
        // Saved history keeps only the newest 400 turns.
        Repo.local.saveObj("companion_msgs", ListSerializer(CompanionTurn.serializer()), next.takeLast(400))
    } catch (e: Exception) {
        Repo.companion.update { it.copy(busy = false) }
        // A 402 opens the premium screen instead of showing an error toast.
        if (e is ApiError && e.status == 402) Nav.push(Route.Premium)
        else Repo.toast(e.message ?: "Your companion couldn’t reply. Try again.")
    }
}
