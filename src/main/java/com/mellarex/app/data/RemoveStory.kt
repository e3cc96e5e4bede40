/*
 * Deletes a story on the server, removes it from the cached list and confirms; a 401 logs out.
 */
package com.mellarex.app.data

import kotlinx.coroutines.flow.update

internal suspend fun removeStory(story: Story) {
    try {
        Api.deleteStory(story.id)
        // Reached only if deletion succeeded, so failures keep the story listed.
        Repo.stories.update { it.copy(stories = it.stories.filter { s -> s.id != story.id }) }
        Repo.toast("Story deleted")
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) { Repo.toast(e.message ?: "Something went wrong.") }
}
