package com.mellarex.app.ui

/** Start playing a track. */
suspend fun playTrack(track: MusicLibrary.Track) {
    // highlight(track) is evaluated before play is called, so it is ready when playback starts.
    MusicPlayer.play(
        url = track.url,
        highlight = highlight(track),
    )
}
