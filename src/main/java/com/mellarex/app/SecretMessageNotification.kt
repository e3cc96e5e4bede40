package com.mellarex.app

/** Generic, content-free notification for incoming secret (E2E) chat
    messages; it shows only that one exists. */
fun showSecretMessage(chat: String) =
    Notifier.show(chat, "🔐 Secret chat", "", "New secret message", null, false)
