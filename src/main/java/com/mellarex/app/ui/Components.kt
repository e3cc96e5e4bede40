package com.mellarex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.mellarex.app.data.StoryMusic
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first

/* ─────────── The UI kit: the pieces every screen is built from ─────────── */

/** How a button is filled: the accent, a quiet card tone, or the danger colour. */
enum class BtnKind { Primary, Tonal, Danger }

/**
 * The app's button. [primary] false gives the quiet tonal look; [danger] the red one. While
 * [busy] it shows a spinner and ignores taps.
 */
@Composable
fun Btn(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
    danger: Boolean = false,
    kind: BtnKind = if (danger) BtnKind.Danger else if (primary) BtnKind.Primary else BtnKind.Tonal,
) {
    val t = p
    val fg = when (kind) { BtnKind.Primary -> t.accentInk; BtnKind.Tonal -> t.text; BtnKind.Danger -> Color.White }
    val fill = when (kind) { BtnKind.Primary -> t.accentBrush; BtnKind.Tonal -> SolidColor(t.card2); BtnKind.Danger -> SolidColor(t.danger) }
    Box(
        modifier
            .defaultMinSize(minHeight = 48.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(16.dp))
            .background(fill)
            .press(enabled = enabled && !busy, scale = 0.97f, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) Spinner(fg, 20.dp)
        else Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp), tint = fg)
                Spacer(Modifier.width(8.dp))
            }
            Text(label, color = fg, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A round icon button. [filled] puts the icon on the accent. */
@Composable
fun IconBtn(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    tint: Color = p.text,
    bg: Color = p.card,
    contentDescription: String? = null,
    filled: Boolean = false,
    enabled: Boolean = true,
) {
    val t = p
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (filled) t.accent else bg)
            .press(enabled = enabled, scale = 0.88f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(size * 0.5f), tint = if (filled) t.accentInk else tint)
    }
}

/**
 * Tap with a springy dip: the element shrinks to [scale] while pressed. [haptic] ticks on the
 * tap; [long] handles a long press.
 */
fun Modifier.press(
    enabled: Boolean = true,
    scale: Float = 0.96f,
    haptic: Boolean = false,
    long: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed && enabled) scale else 1f, if (pressed) Motion.snappy() else Motion.pop(), label = "press")
    val feedback = LocalHapticFeedback.current
    graphicsLayer { scaleX = s; scaleY = s }.combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onLongClick = long?.let { l -> { if (haptic) feedback.performHapticFeedback(HapticFeedbackType.LongPress); l() } },
    ) {
        if (haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onClick()
    }
}

/** A rounded card that groups rows. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val t = p
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(t.card)
            .border(1.dp, t.glassLine, RoundedCornerShape(22.dp)),
        content = content,
    )
}

/** A selectable pill. */
@Composable
fun Chip(label: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    val t = p
    val fg = if (selected) t.accentInk else t.text
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) t.accent else t.card)
            .border(1.dp, if (selected) Color.Transparent else t.line, RoundedCornerShape(50))
            .press(scale = 0.94f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = fg)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = fg, style = T.small, maxLines = 1)
    }
}

/**
 * A yes/no dialog: [title], [body], a Cancel button and the [action] button, red when [danger].
 * Either button closes it; only the action calls [onConfirm].
 */
@Composable
fun Confirm(
    title: String,
    body: String,
    action: String,
    danger: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val t = p
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(t.solidBg)
                .padding(22.dp),
        ) {
            Text(title, color = t.text, style = T.h3)
            if (body.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(body, color = t.muted, style = T.body)
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Btn("Cancel", onDismiss, Modifier.weight(1f), false)
                Btn(action, { onDismiss(); onConfirm() }, Modifier.weight(1f), danger = danger)
            }
        }
    }
}

/** A bottom sheet with an optional [title]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(onDismiss: () -> Unit, title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val t = p
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = t.solidBg, contentColor = t.text, scrimColor = t.scrim) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            if (title != null) Text(title, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = t.text, style = T.h3)
            content()
        }
    }
}

/** A sheet of actions; picking one closes it first. */
@Composable
fun ChoiceSheet(title: String, choices: List<Choice>, onDismiss: () -> Unit) {
    Sheet(onDismiss, title) {
        choices.forEach { c ->
            SetRow(c.icon, c.label, onClick = { onDismiss(); c.onClick() }, chevron = false, danger = c.danger)
        }
    }
}

/** A full screen: a column over the whole layer that stays above the keyboard. */
@Composable
fun Screen(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().imePadding(), content = content)
}

/** The empty state of a list: an icon, a title, a line of help and an optional action. */
@Composable
fun Empty(icon: ImageVector, title: String, body: String = "", action: (@Composable () -> Unit)? = null) {
    val t = p
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(t.accent.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp), tint = t.accent)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = t.text, style = T.h3, textAlign = TextAlign.Center)
        if (body.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(body, color = t.muted, style = T.small, textAlign = TextAlign.Center)
        }
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/**
 * A text field with its [label] as placeholder. [secure] hides the text; [onDone] runs on the
 * keyboard's action. With [endOnSet], text set from outside (not typed) puts the cursor after it.
 */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    secure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    trailing: (@Composable () -> Unit)? = null,
    endOnSet: Boolean = false,
) {
    val t = p
    // As BasicTextField's String form, which keeps the cursor where it was when the text is set.
    var typed by remember { mutableStateOf(TextFieldValue(value)) }
    BasicTextField(
        value = if (endOnSet && typed.text != value) TextFieldValue(value, TextRange(value.length)) else typed.copy(text = value),
        onValueChange = { typed = it; if (it.text != value) onValueChange(it.text) },
        modifier = modifier,
        textStyle = T.body.copy(color = t.text),
        cursorBrush = SolidColor(t.accent),
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions { onDone?.invoke() },
        decorationBox = { inner ->
            Row(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(t.card)
                    .border(1.dp, t.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (leadingIcon != null) {
                    Icon(leadingIcon, null, Modifier.size(20.dp), tint = t.muted)
                    Spacer(Modifier.width(10.dp))
                }
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(label, color = t.faint, style = T.body, maxLines = 1)
                    inner()
                }
                if (trailing != null) trailing()
            }
        },
    )
}

/** The busy indicator. */
@Composable
fun Spinner(color: Color = p.accent, size: Dp = 24.dp) {
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = size / 10, trackColor = Color.Transparent)
}

/** The small capitals above a card. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier.padding(start = 28.dp, end = 28.dp, top = 18.dp, bottom = 8.dp), color = p.muted, style = T.label, maxLines = 1)
}

/**
 * A settings row: icon, label, [subtitle] below it, [mono] as a code tag beside it, [value] at the
 * end. A chevron shows on rows that open something; [trailing] takes the end slot.
 */
@Composable
fun SetRow(
    icon: ImageVector?,
    label: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = true,
    danger: Boolean = false,
    value: String? = null,
    mono: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val t = p
    val tone = if (danger) t.danger else t.accent
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.press(scale = 0.98f, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(tone.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(19.dp), tint = tone)
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f, fill = false), color = if (danger) t.danger else t.text, style = T.bodyB, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (!mono.isNullOrEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(mono, color = t.muted, style = T.small.copy(fontFamily = FontFamily.Monospace), maxLines = 1)
                }
            }
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = t.muted, style = T.small, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        if (!value.isNullOrEmpty()) {
            Spacer(Modifier.width(10.dp))
            Text(value, Modifier.widthIn(max = 180.dp), color = t.muted, style = T.small, textAlign = TextAlign.End, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        trailing?.invoke(this)
        if (chevron && onClick != null) Icon(Ic.chevron, null, Modifier.padding(start = 6.dp).size(18.dp), tint = t.faint)
    }
}

/** A row with a switch; tapping anywhere on it flips the switch. */
@Composable
fun SwitchRow(icon: ImageVector?, title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    SetRow(icon, title, subtitle, onClick = { onChange(!checked) }, chevron = false) {
        Spacer(Modifier.width(10.dp))
        Toggle(checked, onChange)
    }
}

/** An on/off switch in the palette's colours. */
@Composable
fun Toggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    val t = p
    Switch(
        checked, onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = t.accentInk, checkedTrackColor = t.accent, checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = t.muted, uncheckedTrackColor = t.card2, uncheckedBorderColor = t.line,
        ),
    )
}

/** A hairline between rows, starting [indent] in from the left. */
@Composable
fun Divider(indent: Dp = 0.dp) {
    Box(Modifier.padding(start = indent).fillMaxWidth().height(1.dp).background(p.line))
}

/** A red count bubble. */
@Composable
fun Badge(count: Int, modifier: Modifier = Modifier) {
    val t = p
    Box(
        modifier.defaultMinSize(minWidth = 18.dp, minHeight = 18.dp).clip(CircleShape).background(t.danger).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) { Text(count.toString(), color = Color.White, style = T.tiny) }
}

/** The verified tick; tappable when [onClick] is given. */
@Composable
fun Verified(size: Dp = 16.dp, onClick: (() -> Unit)? = null) {
    Icon(
        Ic.verified, "Verified",
        Modifier.size(size).then(if (onClick != null) Modifier.press(scale = 0.85f, onClick = onClick) else Modifier),
        tint = p.accent,
    )
}

/** Three dots that pulse in turn while someone types. */
@Composable
fun TypingDots(color: Color, dot: Dp = 6.dp) {
    val pulse = rememberInfiniteTransition(label = "typing")
    Row(horizontalArrangement = Arrangement.spacedBy(dot / 2), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            val a by pulse.animateFloat(
                0.3f, 1f,
                infiniteRepeatable(tween(450, delayMillis = i * 150), RepeatMode.Reverse), label = "dot$i",
            )
            Box(Modifier.size(dot).graphicsLayer { alpha = a }.clip(CircleShape).background(color))
        }
    }
}

/** Room at the foot of a list for the floating tab bar and the navigation bar. */
@Composable
fun tabBarSpace(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 96.dp

/** "1 member", "3 members". */
fun plural(n: Int, word: String): String = "$n $word" + if (n == 1) "" else "s"

/* ─────────── Panels: cards over the app, drawn by PanelHost ─────────── */

/**
 * Shows [content] in a panel while this is composed: centred when [center], otherwise at the
 * bottom; [fit] wraps its width. Dismissing (scrim tap, drag down, back) calls [onDismiss].
 */
@Composable
fun Panel(onDismiss: () -> Unit, center: Boolean = false, fit: Boolean = false, title: String? = null, content: @Composable () -> Unit) {
    val entry = remember { Panels.Entry(center, fit) }
    SideEffect {
        entry.content.value = content
        entry.dismiss.value = onDismiss
        entry.title.value = title
    }
    DisposableEffect(entry) {
        Panels.stack.add(entry)
        PanelEntryDisposable(entry)
    }
}

/** Draws the open panels over the app, blurring [glass] behind them. */
@Composable
fun PanelHost(glass: HazeState?) {
    Panels.stack.toList().forEach { e -> key(e) { PanelLayer(e, glass) } }
}

@Composable
private fun PanelLayer(e: Panels.Entry, glass: HazeState?) {
    val t = p
    val scope = rememberCoroutineScope()
    val drag = remember { Animatable(0f) }
    // A hidden entry leaves the stack once its exit has played.
    LaunchedEffect(e) {
        snapshotFlow { !e.visible.targetState && !e.visible.currentState && e.visible.isIdle }.first { it }
        Panels.stack.remove(e)
    }
    BackHandler(enabled = e.visible.targetState) { e.dismiss.value() }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(e.visible, enter = fadeIn(Motion.enter(220)), exit = fadeOut(Motion.exit(200))) {
            Box(Modifier.fillMaxSize().background(t.scrim).pointerInput(e) { detectTapGestures { e.dismiss.value() } })
        }
        AnimatedVisibility(
            e.visible,
            Modifier.align(if (e.center) Alignment.Center else Alignment.BottomCenter),
            enter = if (e.center) scaleIn(Motion.pop(), initialScale = 0.9f) + fadeIn(Motion.enter(200))
                else slideInVertically(spring(1f, 300f)) { it } + fadeIn(Motion.enter(200)),
            exit = if (e.center) scaleOut(Motion.exit(180), targetScale = 0.94f) + fadeOut(Motion.exit(180))
                else slideOutVertically(spring(1f, 300f)) { it } + fadeOut(Motion.exit(200)),
        ) {
            Column(
                Modifier
                    .offset { IntOffset(0, drag.value.roundToInt()) }
                    .navigationBarsPadding()
                    .padding(14.dp)
                    .widthIn(max = 520.dp)
                    .then(if (e.fit) Modifier.wrapContentWidth() else Modifier.fillMaxWidth())
                    .clip(RoundedCornerShape(28.dp))
                    .then(if (glass != null) Modifier.hazeEffect(glass) else Modifier)
                    .background(t.floating)
                    .then(if (e.center) Modifier else Modifier.pointerInput(e, PanelDragHandler(scope, drag, e)))
                    .pointerInput(Unit) { detectTapGestures { } },
            ) {
                e.title.value?.let { Text(it, Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp), color = t.text, style = T.h3) }
                e.content.value()
            }
        }
    }
}

/* ─────────── Story music ─────────── */

/** A pill naming the story's song, with the visualizer while it plays. */
@Composable
fun MusicPill(music: StoryMusic, playing: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.35f))
            .press(scale = 0.95f, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.music, null, Modifier.size(15.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text(
            listOf(music.title, music.artist).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { "Music" },
            Modifier.weight(1f, fill = false), color = Color.White, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        SongVisualizer(playing, Modifier.size(16.dp, 14.dp))
    }
}

/** The song's credit: title, artist and licence, with a link to its page. */
@Composable
fun MusicCredit(music: StoryMusic, onDismiss: () -> Unit) {
    val t = p
    val uri = androidx.compose.ui.platform.LocalUriHandler.current
    Sheet(onDismiss, music.title.ifBlank { "Music" }) {
        if (music.artist.isNotBlank()) SetRow(Ic.music, music.artist, "Artist", chevron = false)
        if (music.license.isNotBlank()) SetRow(Ic.file, music.license.uppercase(), "Licence",
            onClick = if (music.licenseUrl.isNotBlank()) ({ runCatching { uri.openUri(music.licenseUrl) } }) else null)
        if (music.page.isNotBlank()) SetRow(Ic.globe, "Song page", music.page, onClick = { runCatching { uri.openUri(music.page) } })
        Text("Openly licensed song; the artist keeps the credit.", Modifier.padding(20.dp), color = t.muted, style = T.small)
    }
}

/** Four bars that bounce while [playing] and rest low otherwise. */
@Composable
fun SongVisualizer(playing: Boolean, modifier: Modifier = Modifier, color: Color = Color.White) {
    val wave = rememberInfiniteTransition(label = "song")
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        repeat(4) { i ->
            val h by wave.animateFloat(
                0.25f, 1f,
                infiniteRepeatable(tween(380 + i * 90), RepeatMode.Reverse), label = "bar$i",
            )
            Box(
                Modifier.weight(1f).fillMaxSize().graphicsLayer {
                    val f = if (playing) h else 0.25f
                    scaleY = f
                    translationY = size.height * (1f - f) / 2f
                }.clip(RoundedCornerShape(2.dp)).background(color),
            )
        }
    }
}
