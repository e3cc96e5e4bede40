/*
 * Forwards the text and optional picked media to Repo.sendPicked with target.reply.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo

suspend fun sendPickedReply(text: String, picked: Picked?, target: EditTarget) = Repo.sendPicked(text, picked, "", target.reply)
