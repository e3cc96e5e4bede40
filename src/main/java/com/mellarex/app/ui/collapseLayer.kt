package com.mellarex.app.ui

// Slides the layer out and pins it at 0.
suspend fun collapseLayer(top: Layer) {
    top.pos.animateTo(0f, Motion.screen())
    // The value always ends pinned at 0 once the slide has run.
    top.pos.snapTo(0f)
}
