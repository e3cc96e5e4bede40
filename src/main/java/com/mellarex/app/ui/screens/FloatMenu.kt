package com.mellarex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.T
import com.mellarex.app.ui.Taps
import com.mellarex.app.ui.frosted
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A contextual menu drawn over the content: the tapped [anchor] is shown again
 * above a scrim, and a frosted card with the [items] is placed next to a recent
 * touch point, or next to [rect] when there is none.
 *
 * The scrim is drawn with [drawWithContent] before the menu's children and is
 * clipped out of the anchor's rect, so the tapped message keeps full contrast.
 *
 * A press anywhere closes the menu with a short exit animation after the
 * spring entrance [Motion.pop]; back dismisses at once.
 */
@Composable
fun FloatingMenu(
  rect: Rect?,
  mine: Boolean,
  onDismiss: () -> Unit,
  anchor: (@Composable () -> Unit)?,
  items: @Composable ColumnScope.() -> Unit,
) {
  val p = p
  val shown = remember { Animatable(0f) }
  val scope = rememberCoroutineScope()
  // Close animates `shown` back to 0 and only then calls onDismiss, so the scrim and card fade out
  // first. Back calls onDismiss directly and skips this animation.
  fun close(): Job = scope.launch {
    shown.animateTo(0f, Motion.exit(140))
    onDismiss()
  }
  BackHandler { onDismiss() }
  LaunchedEffect(Unit) { shown.animateTo(1f, Motion.pop()) }

  // Root position and width, updated on every layout.
  var rootOrigin by remember { mutableStateOf(Offset.Zero) }
  var rootWidth by remember { mutableStateOf(1f) }
  val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
  val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
  // The free space ends above the keyboard or the nav bar, whichever is taller.
  val soft = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
  val bottomInset = maxOf(navBottom, soft)
  // The anchor's rect, re-based into the root's own coordinates.
  val anchorInRoot = rect?.translate(-rootOrigin.x, -rootOrigin.y)
  // A recent touch, re-based the same way, takes precedence over the anchor's rect for placement.
  val touch = remember { Taps.recent(4000L) }?.let { it - rootOrigin }

  Box(
    Modifier
      .fillMaxSize()
      .onGloballyPositioned {
        rootOrigin = it.boundsInRoot().topLeft
        rootWidth = it.size.width.toFloat()
      }
      // The first press that reaches the root is consumed and closes the menu.
      .pointerInput(Unit) {
        awaitPointerEventScope {
          while (true) {
            val down = awaitPointerEvent()
            if (down.changes.any { it.pressed }) {
              down.changes.forEach { it.consume() }
              close()
              // Leaving the loop ends this handler, so only one close is launched. Later presses
              // during the exit animation are not consumed here.
              break
            }
          }
        }
      }
      .drawWithContent {
        // `shown` can leave 0..1 while animating, so both alpha values are clamped. The scales are
        // not clamped.
        val scrimAlpha = 0.42f * shown.value.coerceIn(0f, 1f)
        // The clear hole is limited to the area below the status bar plus 68dp, so any part of the
        // anchor under the top bar stays scrimmed. If the anchor lies wholly above that line, the
        // height check fails and the whole screen is scrimmed.
        val cut = anchorInRoot
          ?.intersect(
            Rect(
              0f,
              statusTop.toPx() + 68.dp.toPx(),
              size.width,
              size.height,
            ),
          )
          ?.takeIf { it.height > 0f }
        if (cut != null) {
          // Scrim everything except the anchor's rounded rect.
          val keep = Path().apply {
            addRoundRect(
              RoundRect(
                Rect(cut.left, cut.top, cut.right, cut.bottom),
                CornerRadius(22.dp.toPx()),
              ),
            )
          }
          clipPath(keep, ClipOp.Difference) {
            drawRect(Color.Black.copy(alpha = scrimAlpha))
          }
        } else {
          drawRect(Color.Black.copy(alpha = scrimAlpha))
        }
        // Content is drawn after the scrim so the anchor copy and card sit on top of it.
        drawContent()
      },
    contentAlignment = Alignment.TopStart,
  ) {
    Layout(
      modifier = Modifier.fillMaxSize(),
      content = {
        // Child 0: the anchor content, scaling in with the menu.
        Box(
          Modifier.graphicsLayer {
            // The anchor copy scales from 0.6 to 1 while the card below scales from 0.85 to 1.
            val s = 0.4f * shown.value + 0.6f
            scaleX = s; scaleY = s
            alpha = shown.value.coerceIn(0f, 1f)
            // Grow away from the finger's side
            val rSide = touch?.let { it.x > rootWidth / 2f } ?: mine
            transformOrigin = TransformOrigin(if (rSide) 0.9f else 0.1f, 1f)
          },
        ) { anchor?.invoke() }
        // Child 1: the frosted card holding the items.
        Column(
          Modifier
            .width(196.dp)
            .graphicsLayer {
              val s = 0.15f * shown.value + 0.85f
              scaleX = s; scaleY = s
              alpha = shown.value.coerceIn(0f, 1f)
              // Grow away from the finger's side
              val rSide = touch?.let { it.x > rootWidth / 2f } ?: mine
              // The card grows from the top corner on the finger's side.
              transformOrigin = TransformOrigin(if (rSide) 1f else 0f, 0f)
            }
            .frosted(RoundedCornerShape(20.dp))
            // Awaits pointer events on the card without consuming them.
            .pointerInput(Unit) {
              awaitPointerEventScope {
                while (true) {
                  awaitPointerEvent()
                }
              }
            }
            .padding(vertical = 3.dp),
        ) { items() }
      },
    ) { ms, cs ->
      val loose = Constraints(0, cs.maxWidth, 0, cs.maxHeight)
      val tapPart = ms[0].measure(loose)
      // The card is capped at 62% of the height. For a 2000px height that is 1240px.
      val menuPart = ms[1].measure(
        loose.copy(maxHeight = (cs.maxHeight * 0.62f).toInt()),
      )
      layout(cs.maxWidth, cs.maxHeight) {
        val pad = 8.dp.roundToPx()
        val margin = 12.dp.roundToPx()
        // Parts are kept between topFloor and bottomCap, which are the status bar and the taller
        // of the keyboard or nav bar, each with `pad` added.
        val topFloor = statusTop.roundToPx() + pad
        val bottomCap = cs.maxHeight - bottomInset.roundToPx() - pad
        // A touch becomes a thin rect around the finger; without one the
        // anchor's rect is used, else a line across the middle.
        val r = touch?.let { Rect(it.x, it.y - 10.dp.toPx(), it.x, it.y + 10.dp.toPx()) }
          ?: anchorInRoot
          ?: Rect(0f, cs.maxHeight / 2f, cs.maxWidth.toFloat(), cs.maxHeight / 2f)
        val menuIsMine = touch?.let { it.x > cs.maxWidth / 2f } ?: mine
        // How far the card reaches past the touch point horizontally.
        val edge = 16.dp.roundToPx()
        // An anchor that measures zero height reserves no gap, so the card sits right at r.
        val tapGap = if (tapPart.height > 0) tapPart.height + pad else 0
        val tapY: Int
        val menuY: Int
        // The four branches are tried in order: split around r, both below, both above, then
        // pinned to the bottom. The pinned case may cover r.
        if (r.bottom + pad + menuPart.height <= bottomCap && r.top - tapGap >= topFloor) {
          // Anchor copy above r, card below it.
          tapY = r.top.toInt() - tapGap
          menuY = r.bottom.toInt() + pad
        } else if (r.bottom + pad + tapGap + menuPart.height <= bottomCap) {
          // Anchor copy and card stacked below r.
          tapY = r.bottom.toInt() + pad
          // The card starts `pad` below the anchor copy, because tapGap already includes it.
          menuY = tapGap + tapY
        } else if (r.top - pad - tapGap - menuPart.height >= topFloor) {
          // Anchor copy and card stacked above r.
          tapY = r.top.toInt() - tapGap
          menuY = tapY - pad - menuPart.height
        } else {
          // Pinned to the bottom of the free space.
          menuY = bottomCap - menuPart.height
          tapY = menuY - tapGap
        }
        fun xFor(w: Int): Int = (
          if (touch != null) {
            // On the right half, the card's right edge ends `edge` past the finger. For example,
            // touch.x = 900, w = 500 and edge = 40 gives x = 440, right edge 940. On the left
            // half, the card starts `edge` before the finger.
            if (menuIsMine) touch.x.toInt() - w + edge else touch.x.toInt() - edge
          } else if (mine) r.right.toInt() - w else r.left.toInt()
        ).coerceIn(margin, (cs.maxWidth - w - margin).coerceAtLeast(margin))
        tapPart.place(
          xFor(tapPart.width),
          tapY.coerceIn(topFloor, (bottomCap - tapPart.height).coerceAtLeast(topFloor)),
        )
        menuPart.place(
          xFor(menuPart.width),
          menuY.coerceIn(topFloor, (bottomCap - menuPart.height).coerceAtLeast(topFloor)),
        )
      }
    }
  }
}

/** One menu row, left-aligned label with the glyph at a fixed-width right column. */
@Composable
fun MenuItem(
  icon: ImageVector,
  label: String,
  danger: Boolean = false,
  onClick: () -> Unit,
) {
  val p = p
  Row(
    Modifier
      .fillMaxWidth()
      .press(scale = 0.97f, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Text(
      label,
      Modifier.weight(1f),
      color = if (danger) p.danger else p.text,
      style = T.bodyB.copy(fontWeight = FontWeight(650)),
    )
    Icon(
      icon,
      null,
      Modifier.padding(start = 12.dp).width(20.dp),
      if (danger) p.danger else p.muted,
    )
  }
}
