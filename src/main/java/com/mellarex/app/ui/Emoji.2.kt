package com.mellarex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.airbnb.lottie.RenderMode
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.mellarex.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun EmojiCell(e: Emoji.Item, onPick: (String) -> Unit) {
    val c = p
    var tones by remember { mutableStateOf(false) }
    // Long-press is wired only for emoji that have tone variants. Otherwise null is passed.
    val hold = if (e.tones.isNotEmpty()) ({ tones = true }) else null
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).press(scale = .7f, haptic = true, long = hold) { onPick(e.ch) },
            contentAlignment = Alignment.Center,
        ) {
            Text(e.ch, fontSize = 27.sp, lineHeight = 30.sp)
            // A small dot marks cells that have tone variants.
            if (e.tones.isNotEmpty()) Box(Modifier.align(Alignment.BottomEnd).padding(5.dp).size(4.dp).clip(CircleShape).background(c.faint.copy(.6f)))
        }
        // The negative offset lifts the popup 50dp so it sits above the 44dp cell rather than over
        // it.
        if (tones) Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -with(LocalDensity.current) { 50.dp.roundToPx() }),
            onDismissRequest = { tones = false }, properties = PopupProperties(focusable = true)) {
            // Skin-tone picker pops up above the cell.
            val shown = remember { mutableStateOf(false) }
            // Set to true only after the first frame, so the scale animates up from 0.6 instead of
            // starting at 1.
            LaunchedEffect(Unit) { shown.value = true }
            val pop by animateFloatAsState(if (shown.value) 1f else .6f, Motion.pop(), label = "tones")
            // The alpha maps scale 0.6–1 onto 0–1, so at pop 0.8 the alpha is 0.5. The origin is
            // bottom-center, so the picker grows up out of the cell.
            Row(Modifier.graphicsLayer { scaleX = pop; scaleY = pop; alpha = ((pop - .6f) / .4f).coerceIn(0f, 1f); transformOrigin = TransformOrigin(.5f, 1f) }.emojiShadow()
                    .clip(RoundedCornerShape(22.dp)).background(c.floating).padding(4.dp),
                verticalAlignment = Alignment.Top) {
                // The base emoji comes first, followed by its tone variants.
                for (s in listOf(e.ch) + e.tones) Box(
                    Modifier.size(42.dp).clip(CircleShape).press(scale = .75f, haptic = true) { tones = false; onPick(s) },
                    contentAlignment = Alignment.Center,
                ) { Text(s, fontSize = 26.sp) }
            }
        }
    }
}

@Composable
fun AnimatedEmoji(e: String, size: Dp, modifier: Modifier = Modifier, loop: Boolean = false, trigger: Any? = null, playOnAppear: Boolean = true) {
    val settings by Repo.prefs.flow.collectAsState()
    val lowData = settings.lowData
    // Keyed on lowData, so toggling the setting rebuilds the URL. A null URL means the plain text
    // glyph is always shown.
    val url = remember(lowData, e) { if (Repo.lowData()) null else Emoji.lottieUrl(e) }
    // The cache key is per emoji, so every instance of the same emoji shares one loaded
    // composition.
    val comp = if (url != null) rememberLottieComposition(
        LottieCompositionSpec.Url(url), cacheKey = "emoji_${Emoji.key(e)}",
    ).value else null
    val animatable = rememberLottieAnimatable()
    val firstTrigger = remember { trigger }
    LaunchedEffect(comp, trigger) {
        val c = comp ?: return@LaunchedEffect
        // The first trigger value is remembered, so only a later change counts as a replay. With
        // playOnAppear false and no change, the animation rests on frame 0.
        val play = loop || playOnAppear || trigger != firstTrigger
        if (settings.animations && play) animatable.animate(
            c, iterations = if (loop) LottieConstants.IterateForever else 1,
        )
        else animatable.snapTo(c, 0f)
    }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The text glyph shows until the composition arrives, then crossfades to the animation. If
        // loading never succeeds, the text stays.
        Crossfade(comp != null, animationSpec = Motion.enter(220), label = "emoji") { ready ->
            if (ready && comp != null) LottieAnimation(comp, { animatable.progress }, Modifier.fillMaxSize(), renderMode = RenderMode.SOFTWARE)
            else {
                // The glyph is 80% of the box, so a 40dp box gives 32dp worth of sp.
                val fontSize = with(LocalDensity.current) { (size * .8f).toSp() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(e, fontSize = fontSize, lineHeight = fontSize) }
            }
        }
    }
}

@Composable
fun EmojiPanel(onPick: (String) -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    val c = p; val settings by Repo.prefs.flow.collectAsState()
    // Starts from the already loaded groups when there are any, and only builds them on a
    // background dispatcher when that value is null.
    val groups by produceState(Emoji.groupsIfLoaded()) { if (value == null) value = withContext(Dispatchers.Default) { Emoji.groups() } }
    var query by remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val recents = settings.recentEmoji

    val rows = remember(groups, query, recents) {
        val loadedGroups = groups ?: return@remember emptyList()
        if (query.isNotBlank()) {
            // "Red  heart" becomes ["red", "heart"]. Every token must be a substring of the name.
            // The query is lowercased, but the name is compared as it is.
            val tokens = query.trim().lowercase().split(' ').filter { it.isNotEmpty() }
            val hits = loadedGroups.flatMap { g -> g.items.filter { e -> tokens.all { t -> e.name.contains(t) } } }
            listOf("Results" to hits)
        } else buildList {
            // Recent items carry an empty name and no tones, so they never match a search and show
            // no tone dot.
            if (recents.isNotEmpty()) add("Recent" to recents.map { Emoji.Item(it, "", emptyList()) })
            loadedGroups.forEach { add(it.name to it.items) }
        }
    }
    // Flat grid index of each row's header, where each row takes one header plus its items. With
    // Recent(3) and Smileys(5) this gives [0, 4]. The "none" item is not counted, which only
    // matters in search mode, where the category bar is hidden.
    val starts = remember(rows) { buildList { var i = 0; rows.forEach { add(i); i += 1 + it.second.size } } }
    // The active row is the last header at or before the first visible item. The coerce turns -1
    // into 0 when there are no rows.
    val activeRow by remember(starts) { derivedStateOf { starts.indexOfLast { it <= gridState.firstVisibleItemIndex }.coerceAtLeast(0) } }
    // Every query change jumps back to the top of the grid.
    LaunchedEffect(query) { gridState.scrollToItem(0) }

    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 6.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(50)).background(c.card).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.search, null, Modifier.size(16.dp), tint = c.muted)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (query.isEmpty()) Text("Search emoji", color = c.faint, style = T.small)
                    BasicTextField(query, { query = it }, Modifier.fillMaxWidth(), textStyle = T.small.copy(color = c.text), singleLine = true, cursorBrush = SolidColor(c.accent))
                }
                AnimatedVisibility(query.isNotEmpty(), enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
                    Icon(Ic.close, "Clear", Modifier.size(18.dp).press { query = "" }, tint = c.muted)
                }
            }
            IconBtn(Ic.backspace, onDelete, size = 40.dp, tint = c.muted, bg = Color.Transparent, contentDescription = "Delete")
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                 if (groups == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner(size = 22.dp) }
                 else
                 LazyVerticalGrid(
                     GridCells.Adaptive(44.dp), Modifier.fillMaxSize(), state = gridState,
                     contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                 ) {
                     for ((header, items) in rows) {
                         // The header is part of each key, so the same emoji can sit in Recent and
                         // in its own group without a key clash.
                         item(key = "h:$header", span = { GridItemSpan(maxLineSpan) }, contentType = 0) {
                             Text(
                                 header.uppercase(), Modifier.padding(start = 8.dp, top = 10.dp, bottom = 4.dp),
                                 color = c.muted, style = T.label.copy(fontSize = 10.5.sp),
                             )
                         }
                         if (items.isEmpty()) item(key = "none:$header", span = { GridItemSpan(maxLineSpan) }) {
                             Text("No emoji called \u201c$query\u201d", Modifier.padding(8.dp), color = c.muted, style = T.small)
                         }
                         // Cells are composed lazily per category.
            items(items.size, key = { "$header:${items[it].ch}" }, contentType = { 1 }) { i -> EmojiCell(items[i], onPick) }
                     }
                 }
        }

        // The bar is shown only while browsing, because starts and activeRow index the browse
        // rows.
        if (query.isBlank() && rows.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), Arrangement.SpaceBetween, Alignment.Top) {
                rows.forEachIndexed { i, (name, items) ->
                    val active = i == activeRow
                    val bg by animateColorAsState(if (active) c.accent.copy(.16f) else Color.Transparent, Motion.soft(), label = "cat$i")
                    Box(
                        Modifier.size(34.dp).clip(CircleShape).background(bg).press(scale = .85f, haptic = true) {
                            scope.launch { gridState.animateScrollToItem(starts[i]) }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (name == "Recent") Icon(Ic.clock, "Recent", Modifier.size(18.dp), tint = if (active) c.accent else c.muted)
                        else Text(
                            Emoji.groupsIfLoaded()?.find { it.name == name }?.icon ?: items.firstOrNull()?.ch ?: "",
                            Modifier.graphicsLayer {
                                alpha = if (active) 1f else 0.5f
                                val s = if (active) 1.08f else 1f
                                scaleX = s
                                scaleY = s
                            },
                            fontSize = 17.sp,
                        )
                    }
                }
            }
        }
    }
}

private fun Modifier.emojiShadow() = then(Modifier.graphicsLayer {
    shadowElevation = 12.dp.toPx()
    shape = RoundedCornerShape(22.dp)
    // Not clipping lets the shadow draw outside the layer bounds.
    clip = false
})
