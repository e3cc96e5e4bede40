package com.mellarex.app.ui.screens

import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo

private suspend fun sendVoiceNote(
    draft: VoiceDraft,
    chat: String,
    reply: Message?,
    onClearReply: () -> Unit,
) {
    // Duration is rounded to whole seconds with a minimum of 1, so 0.4 gives 1.0 and 2.6 gives
    // 3.0.
    draft.take()?.let { (file, secs) ->
        Repo.sendVoice(chat, file, Math.round(secs.toDouble()).toDouble().coerceAtLeast(1.0), reply)
        // The reply is cleared only after sendVoice returns.
        onClearReply()
    }
}
