package com.mellarex.app.ui

// Slides the layer into place and pins it at 0.
suspend fun slideLayerIn(layer: Layer) {
    layer.pos.animateTo(0f, Motion.screen())
    // The value always ends pinned at 0 once the slide has run.
    layer.pos.snapTo(0f)
}
