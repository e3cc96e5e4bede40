package com.mellarex.app.ui

/** Loads the emoji groups from within a coroutine. */
internal suspend fun loadGroups() = Emoji.getGroups()
