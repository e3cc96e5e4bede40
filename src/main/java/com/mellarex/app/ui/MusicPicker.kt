/*
 * Shows a sheet where the user searches songs or picks a mood chip, previews a tapped song and
 * hands the chosen one back through onPick. Query and mood drive an effect that reloads the track
 * list; its tracks and failed results then choose between an error, a spinner, an empty notice or
 * the list. Row icons follow the shared MusicPlayer state, and both the preview and the picked
 * song start at startOf, so what is heard matches what is used.
 */
package com.mellarex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.StoryMusic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The story music picker: search or pick a mood, tap a song to hear it, then use it. A song starts
 * where its [clipSeconds] long clip sits in the middle.
 */
@Composable
fun MusicPicker(clipSeconds: Double, onPick: (StoryMusic) -> Unit, onDismiss: () -> Unit) {
    val t = p
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    val mood = remember { mutableStateOf(MusicLibrary.MOODS.first()) }
    var tracks by remember { mutableStateOf<List<MusicLibrary.Track>?>(null) }
    var failed by remember { mutableStateOf(false) }
    val player by MusicPlayer.state.collectAsState()
    // The effect restarts on each query or mood change and cancels the previous run, so a typed
    // query waits 400ms and fast typing fires only the last search; a blank query searches the
    // mood name without delay.
    LaunchedEffect(query, mood.value) {
        if (query.isNotBlank()) delay(400)
        // Clearing tracks to null shows the spinner until the new search ends.
        tracks = null; failed = false
        runCatching { MusicLibrary.search(query.ifBlank { mood.value }) }
            .onSuccess { tracks = it }.onFailure { if (it is CancellationException) throw it; failed = true }
    }
    // Runs when the picker leaves composition.
    DisposableEffect(Unit) { onDispose { StopPlayerOnDispose().dispose() } }
    // Centres the clip: a 120s track with a 30s clip starts at (120 - 30) / 2 = 45s, while a 20s
    // track gives -5 and is clamped to 0.
    fun startOf(tr: MusicLibrary.Track) = ((tr.seconds - clipSeconds) / 2).coerceAtLeast(0.0)
    Sheet(onDismiss, "Music") {
        Field(query, { query = it }, "Search songs", Modifier.fillMaxWidth().padding(horizontal = 14.dp), leadingIcon = Ic.search)
        val moodChip = MoodChipItem(MusicLibrary.MOODS, mood)
        LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MusicLibrary.MOODS.size) { i -> moodChip(this, i) }
        }
        val list = tracks
        // The order matters: failed is checked before null, so an error wins over the spinner.
        when {
            failed -> Empty(Ic.offline, "Music isn’t reachable", "Check your connection and try again.")
            list == null -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { Spinner() }
            list.isEmpty() -> Empty(Ic.music, "No songs found", "Try another word or mood.")
            else -> LazyColumn(Modifier.fillMaxWidth().height(380.dp)) {
                items(list, key = { it.id }) { tr ->
                    val on = player.url == tr.url && player.playing
                    SetRow(
                        if (on) Ic.pause else Ic.play, tr.title, "${tr.artist} · ${tr.license}",
                        onClick = { scope.launch { if (on) pausePlayer() else MusicPlayer.play(tr.url, startOf(tr)) } },
                        chevron = false,
                    ) {
                        Text("Use", Modifier.clip(RoundedCornerShape(50)).background(t.accent)
                            .press { onPick(MusicLibrary.toStory(tr, 1.0).copy(start = startOf(tr))) }
                            .padding(horizontal = 14.dp, vertical = 7.dp), color = t.accentInk, style = T.small)
                    }
                }
            }
        }
    }
}
