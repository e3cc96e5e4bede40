package com.mellarex.app.ui.screens

import com.mellarex.app.data.Message

// One entry in the rendered chat stream: a day separator, a new-messages divider,
// a single bubble, or an album of grouped media.
internal sealed class ChatEntry {
    data class Day(val label: String) : ChatEntry()
    data class Unread(val n: Int) : ChatEntry()
    /**
     * first and last flag whether the entry opens or closes its run of messages.
     */
    data class Msg(val m: Message, val first: Boolean, val last: Boolean) : ChatEntry()
    data class Album(val ms: List<Message>, val first: Boolean, val last: Boolean) : ChatEntry()
}
