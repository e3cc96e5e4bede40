package com.mellarex.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo

/**
 * Navigation state: a back stack for detail screens, a tab index for the
 * top-level destinations, and one global overlay slot.
 */
object Nav {
    val stack = mutableStateListOf<Route>()

    /** Selected tab index; 1 is contacts and 3 the user's own screen. */
    val tab = mutableStateOf(0)

    /** Whether the last navigation went forward. */
    var forward = mutableStateOf(true)
        private set

    /** Global overlay, closed first on back. */
    val overlay = mutableStateOf<Overlay?>(null)

    fun push(r: Route) {
        // Pushing a route equal to the top does nothing, and the direction is left unchanged.
        if (stack.lastOrNull() == r) return
        forward.value = true
        stack += r
    }

    /** Back: overlay first, then the stack, then tab 0. */
    fun pop(): Boolean {
        // An open overlay consumes back before the stack is touched.
        if (overlay.value != null) { overlay.value = null; return true }
        if (stack.isEmpty()) {
            // false means back was not handled here.
            if (tab.value != 0) { tab.value = 0; return true }
            return false
        }
        forward.value = false
        stack.removeAt(stack.lastIndex)
        return true
    }

    /** Swap the top of the stack without growing it. */
    fun replace(r: Route) {
        forward.value = true
        // With an empty stack this acts as a push.
        if (stack.isNotEmpty()) stack[stack.lastIndex] = r else stack += r
    }

    fun home() {
        // The selected tab is kept; only the stack and overlay are cleared.
        forward.value = false
        stack.clear()
        overlay.value = null
    }

    /**
     * Enter a chat. If a chat is already on the stack, drop it and everything
     * above it before pushing the new one.
     */
    fun openChat(id: String) {
        overlay.value = null
        val i = stack.indexOfFirst { it is Route.Chat }
        // Example: [A, Chat(x), B] becomes [A] before Chat(y) is pushed. No chat remains below, so
        // the push always adds.
        if (i >= 0) while (stack.size > i) stack.removeAt(stack.lastIndex)
        push(Route.Chat(id))
    }

    /** The "waylines2" template has no tabs for contacts and the user's own
     *  screen; they are pushed as routes instead. */
    private val noTabs get() = Repo.prefs.value.template == "waylines2"
    fun contacts() { if (noTabs) push(Route.Contacts) else tab.value = 1 }
    fun me() { if (noTabs) push(Route.Hub) else tab.value = 3 }

    fun showStories(owners: List<String>, i: Int) { overlay.value = Overlay.Stories(owners, i) }

    fun showMyStory(id: String) {
        // Only open if it is still among MY live stories.
        val live = Repo.stories.value.stories
        // Checked against the current story list at tap time.
        val alive = live.any { it.id == id }
        if (!alive) {
            Repo.toast("This story has expired.")
            return
        }
        overlay.value = Overlay.Stories(listOf(Repo.myId), 0, story = id)
    }

    fun viewMedia(m: Message) {
        overlay.value = Overlay.MediaView(Repo.chatOf(m), m.id)
    }
}
