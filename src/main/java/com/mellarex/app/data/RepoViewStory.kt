package com.mellarex.app.data

// Fire-and-forget view receipt; failures are ignored.
suspend fun viewStoryRequest(story: Story) {
    // The result is discarded, so callers never learn whether the receipt was recorded.
    runCatching { Api.viewStory(story.id) }
}
