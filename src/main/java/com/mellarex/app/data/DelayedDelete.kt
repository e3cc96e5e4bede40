/*
 * After five seconds, sends a delete frame for the message unless undone was set meanwhile.
 */
package com.mellarex.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun delayedDelete(undone: Ref.BooleanRef, m: Message) {
    delay(5000)
    if (!undone.element) Repo.socket.send(Frame("delete", id = m.id))
}
