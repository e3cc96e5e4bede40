package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic

/* ── CONVERSATION ── */

/** Deterministic 0..1 "pixel" value from an id + frame + index (stable per item). */
private fun String.pxRand(frame: Float, idx: Int): Float {
  // djb2-style string hash (h * 33 + char). Int overflow just wraps, and only the low 16 bits are
  // used below.
  var h = 5381
  forEach { h = (h shl 5) + h + it.code }
  val v = kotlin.math.sin((h and 0xffff).toDouble() + frame * 12.9898 + idx * 78.233) *
    43758.5453
  // Keeps the fractional part. It stays in 0..1 even for negative v, e.g. -2.3 - floor(-2.3) =
  // 0.7.
  return (v - kotlin.math.floor(v)).toFloat()
}

/** Dissolves a bubble into a low-resolution pixel burst:
 * it breaks into a grid of coloured particles that fall and fade. */
@Composable
private fun Dissolve(
  start: androidx.compose.ui.geometry.Offset,
  end: androidx.compose.ui.geometry.Offset,
  size: androidx.compose.ui.geometry.Size,
  corner: Dp,
  fire: Int,
  alive: Boolean,
  seed: String,
  bubbleColor: Color,
  onDone: () -> Unit,
) {
  val T = 560
  val progress = remember(fire) { Animatable(0f) }
  // A new fire value restarts from 0 with a fresh Animatable. A cancelled run never reaches
  // onDone.
  LaunchedEffect(fire) {
    progress.animateTo(1f, tween(T, easing = LinearEasing))
    onDone()
  }
  val t = progress.value
  // particle count scales with bubble area (capped for the frame budget)
  val cell = 12f // px per particle cell
  // Clamped to 5..14 per axis, so at most 196 particles. A 300 px width gives 25, clamped to 14. A
  // 40 px width gives 3, raised to 5.
  val cols = (size.width / cell).toInt().coerceIn(5, 14)
  val rows = (size.height / cell).toInt().coerceIn(5, 14)
  // fire * 1000 keeps each run's random values apart. t * 60 steps the seed about 60 times per
  // run, so the particle layout changes between steps.
  val frame = (fire * 1000 + (t * 60).toInt()).toFloat()

  Canvas(
    Modifier.fillMaxSize().graphicsLayer {
      alpha = if (alive) 0f else 1f // hidden while the bubble is still alive
    },
  ) {
    val baseX = start.x + (end.x - start.x) * t
    val baseY = start.y + (end.y - start.y) * t
    // The origin bubble quickly fades as particles take over
    drawRoundRect(
      color = bubbleColor.copy(alpha = (1f - t * 4f).coerceAtLeast(0f)),
      topLeft = androidx.compose.ui.geometry.Offset(baseX, baseY),
      size = size,
      cornerRadius = CornerRadius(corner.toPx(), corner.toPx()),
    )
    val px = size.width / cols.toFloat()
    val py = size.height / rows.toFloat()
    for (cy in 0 until rows) for (cx in 0 until cols) {
      val r = seed.pxRand(frame, cy * cols + cx)
      // A cell is skipped once its random value falls below t * 1.15. Every cell is gone by t ≈
      // 0.87, before the 560 ms run ends.
      if (r < t * 1.15f) continue // this cell has already dissolved away
      val jx = seed.pxRand(frame, 211 + cy * cols + cx) * px * 0.8f
      val jy = seed.pxRand(frame, 907 + cy * cols + cx) * py * 0.8f
      // The fall accelerates, reaching 70 px at t = 1.
      val gravity = t * t * 70f // fall
      // Drift is per column only, up to ±23 px at t = 1.
      val drift = (seed.pxRand(frame, 17 + cx) - 0.5f) * 46f * t
      val ox = baseX + cx * px + jx
      val oy = baseY + cy * py + jy + gravity
      val a = (1f - t).coerceAtLeast(0f)
      // Per-particle colour matches the outgoing bubble (mine vs theirs)
      drawRect(
        color = bubbleColor.copy(alpha = a * 0.9f),
        topLeft = androidx.compose.ui.geometry.Offset(ox + drift, oy),
        size = androidx.compose.ui.geometry.Size(px - 0.5f, py - 0.5f),
      )
    }
  }
}

@Composable
private fun Meta(message: Message, outgoing: Boolean, color: Color, modifier: Modifier = Modifier) {
  // In a group, once every other member has seen an outgoing message, treat it as read.
  val reads by Repo.groupReads.collectAsState()
  val group: Group? = if (message.group) Repo.groups.collectAsState().value[message.to] else null
  var shown = message
  if (group != null && outgoing && !message.pending && group.members.size > 1 && reads[group.id] != null) {
    val seen = Repo.seenBy(message, group).size
    // Counts only the other members. The members.size > 1 guard keeps this from matching zero for
    // a solo group.
    if (seen == group.members.count { it != Repo.myId }) {
      // An existing readAt is kept. Otherwise createdAt is used as the read time.
      shown = message.copy(readAt = message.readAt ?: message.createdAt)
    }
  }

  val showTicksAbove = outgoing && !message.pending &&
    if (group != null) Repo.seenBy(message, group).isNotEmpty() else message.readAt != null
  Row(modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    if (shown.enc != null) Icon(Ic.lock, null, Modifier.size(11.dp).padding(end = 2.dp), tint = color.copy(alpha = 0.6f))
    if (shown.expiresAt != null) Icon(Ic.timer, null, Modifier.size(11.dp).padding(end = 2.dp), tint = color.copy(alpha = 0.6f))
    if (shown.editedAt != null) Text("edited · ", color = color.copy(alpha = 0.6f), style = com.mellarex.app.ui.T.tiny.copy(fontWeight = FontWeight(600)))
    Text(clock(ts(shown.createdAt)), color = color.copy(alpha = 0.66f), style = com.mellarex.app.ui.T.tiny.copy(fontWeight = FontWeight(600)))
    // Messages to myself show ticks only while pending.
    if (!showTicksAbove && outgoing && (shown.to != Repo.myId || shown.pending)) {
      Spacer(Modifier.width(3.dp))
      Box(Modifier.size(15.dp)) {
        Ticks(shown, color.copy(alpha = 0.8f))
      }
    }
  }
}
