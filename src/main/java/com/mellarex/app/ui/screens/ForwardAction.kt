package com.mellarex.app.ui.screens

import com.mellarex.app.data.Frame
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.newCid

/**
 * Tap on a chat in the forward sheet: dismisses the sheet, then re-sends [m] to [id] — media
 * reuses the message's file reference in a new frame, text goes through sendText — and shows a
 * "Forwarded" toast.
 */
internal class ForwardAction(
    private val onDismiss: () -> Unit,
    private val m: Message,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        // Prefers the entry in Repo.plain for this message id, falling back to m.text.
        val plain = Repo.plain.value[m.id] ?: m.text
        // Only non-text messages with a file reuse the file reference; everything else is re-sent
        // as text.
        if (m.file != null && m.kind != "text") {
            // Exactly one of to and groupId is set, depending on whether id is a group.
            val toGroup = Repo.isGroup(id)
            Repo.socket.send(
                Frame(
                    "msg",
                    to = if (toGroup) null else id,
                    group = if (toGroup) id else null,
                    cid = newCid(),
                    kind = m.kind,
                    text = m.text,
                    file = m.file,
                    duration = m.duration.takeIf { it > 0.0 },
                )
            )
        } else Repo.sendText(id, plain)
        Repo.toast("Forwarded")
    }
}
