package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import org.webrtc.VideoTrack

/**
 * Tile cell for one participant. Tiles animate in, out, and to their
 * new grid slot when the layout changes.
 */
private class GroupCallGridItem(
    private val items: List<String>,
    private val state: GroupCallState,
    private val tiles: List<*>,
    private val levels: State<Map<String, Float>>,
    private val users: State<Map<String, User>>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
        p3: Composer,
        p4: Int
    ) {
        items(p1, p2, p3, p4)
    }

    fun items(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Bits 0x6 track itemScope (4 changed, 2 unchanged). They are compared only when the
        // caller left them unset.
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }

        // Bits 0x30 track index the same way (32 changed, 16 unchanged).
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }

        // The body is skipped only when both parameters are marked unchanged (masked value 0x92).
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            val id: String = items[index]
            composer.startReplaceGroup(-1236655888)
            val me: Boolean = id == Repo.myId

            // Your own tile shows the local track unless the camera is off. A peer shows video
            // only once connected and when its camera isn't reported off. A missing cams entry
            // counts as on.
            val feed: VideoTrack? =
                if (me) {
                    if (state.camOff) null else state.local
                } else {
                    state.peers.get(id)
                        ?.takeIf { state.cams.get(id) != false }
                }

            // A peer with no track yet renders as waiting. Your own tile never waits.
            val waiting = !me && id !in state.peers
            // A missing mics entry counts as live, matching cams.
            val live = if (me) !state.muted else state.mics.get(id) != false

            // Muted tiles get level 0 so their meter stays still. Names use the first word, or "…"
            // until the user loads.
            CallTile(
                user = users.value.get(id),
                name = if (me) "You" else users.value.get(id)?.name?.substringBefore(' ') ?: "…",
                feed = feed,
                mine = me,
                live = live,
                level = if (live) levels.value.get(id) ?: 0.0f else 0.0f,
                waiting = waiting,
                modifier = with(itemScope) {
                    // Sized from tiles, not items. Two or fewer get wider 1.3 tiles, more get
                    // taller 0.8 ones.
                    Modifier
                        .aspectRatio(
                            ratio = if (tiles.size <= 2)
                                1.3f
                            else
                                0.8f,
                        )
                        .animateItem()
                },
                composer = composer,
                changed = 0x0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
