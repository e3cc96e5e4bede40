/*
 * Maps a list index to the key computed for the call log at that position.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.CallLog

class WebCallsKeyLookup(
    private val key: (CallLog) -> Any,
    private val items: List<CallLog>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
