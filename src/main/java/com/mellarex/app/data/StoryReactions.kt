package com.mellarex.app.data

/**
 * React to a story with an emoji at the given moment. Fire-and-forget:
 * failures are ignored.
 */
internal suspend fun reactStory(story: Story, emoji: String, at: Float) {
    // The result is discarded; no retry, toast or refresh follows.
    runCatching { Api.reactStory(story.id, emoji, at.toDouble()) }
}
