package com.mellarex.app.data

// Loads the latest messages of the chat open at start-up.
suspend fun initChatFetch(c: String) = Repo.fetchLatest(c)
