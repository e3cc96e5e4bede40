package com.mellarex.app.ui.screens

import com.mellarex.app.data.Media
import com.mellarex.app.data.Repo
import kotlinx.coroutines.CoroutineScope

/** Loads the attachment behind [a]'s uri through [Media.pick]. */
internal class ComposerPickAction(private val a: Attached) {
    /**
     * Suspends until Media.pick returns and yields its result.
     */
    suspend operator fun invoke(scope: CoroutineScope) = Media.pick(Repo.app, a.uri)
}
