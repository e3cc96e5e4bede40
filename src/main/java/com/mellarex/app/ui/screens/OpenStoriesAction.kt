package com.mellarex.app.ui.screens

import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav

/**
 * Open the story viewer at this owner. Our own stories, when there are any, come first in the
 * list.
 */
internal class OpenStoriesAction(
    private val byOwner: Map<String, *>,
    private val owners: List<String>,
    private val o: String,
) : () -> Unit {

  override fun invoke() = showStories()

  private fun showStories() {
    val usable = (if (byOwner[Repo.myId] != null) listOf(Repo.myId) else emptyList<String>()) + owners
    // The index shifts by one when our own stories lead: o at owners[2] opens at 3.
    Nav.showStories(usable, owners.indexOf(o) + (if (byOwner[Repo.myId] != null) 1 else 0))
  }
}
