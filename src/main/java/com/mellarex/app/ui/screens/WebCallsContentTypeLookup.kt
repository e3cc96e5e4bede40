/*
 * Maps a list index to the content type of the call log at that position in items.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.CallLog

class WebCallsContentTypeLookup(
    private val contentType: (CallLog) -> Any?,
    private val items: List<CallLog>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
