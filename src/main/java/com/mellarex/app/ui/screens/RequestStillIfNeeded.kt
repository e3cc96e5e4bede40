package com.mellarex.app.ui.screens

import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Message
import com.mellarex.app.data.Stills

// Asks for a still frame of a sent video that has neither a local nor a remote preview.
private fun requestStillIfNeeded(m: Message, localPic: String?, remotePic: String, rf: FileRef) {
    // Pending messages are skipped, and so is any video that already has a preview.
    if (m.kind == "video" && localPic == null && remotePic.isEmpty() && !m.pending) Stills.want(rf.id)
}
