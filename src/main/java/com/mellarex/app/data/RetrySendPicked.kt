/*
 * Resends an already prepared file using the original message's file name, type, kind and text;
 * orig must carry a file.
 */
package com.mellarex.app.data

import java.io.File

suspend fun retrySendPicked(chat: String, prepared: File, orig: Message, reply: Message?) = Repo.sendPicked(
    chat,
    Picked(prepared, orig.file!!.name, orig.file.type, orig.kind), orig.text, reply,
)
