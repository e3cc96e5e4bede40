package com.mellarex.app.data

// Loads the latest messages of the chat that was just entered.
suspend fun enterChatFetch(chat: String) = Repo.fetchLatest(chat)
