package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mellarex.app.data.Story
import kotlinx.coroutines.flow.FlowCollector

/** Collects progress ticks and spawns a flying emoji for each reaction once its time is reached. */
internal class ReactionFlightCollector(
    private val story: Story,
    private val played: HashSet<Int>,
    private val flights: SnapshotStateList<Flight>,
) : FlowCollector<Float> {
    override suspend fun emit(p: Float) {
        // played.add is false for an index already seen, so each reaction flies once; 0.001 slack
        // absorbs float rounding in progress.
        story.reactions.forEachIndexed { i, r ->
            if (r.at <= p + 0.001 && played.add(i))
                flights.add(Flight(r.emoji, r.from))
        }
    }
}
