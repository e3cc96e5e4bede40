/*
 * Supplies the emoji data and the Compose UI for picking and showing emoji. The Emoji object
 * parses a bundled asset once into named groups of items, recording every offered sequence in a
 * key set. Its text helpers split strings into graphemes, detect emoji-only messages and delete
 * whole graphemes. EmojiPanel loads the groups off the main thread, builds header and cell rows
 * from a search query or from recents plus groups, and drives a lazy grid and a category tab bar
 * from one shared scroll state. EmojiCell adds a long-press skin-tone popup, and AnimatedEmoji
 * plays a Lottie animation when one exists, falling back to plain text.
 */
package com.mellarex.app.ui

import android.graphics.Paint
import android.icu.text.BreakIterator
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
import com.mellarex.app.data.Settings
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Unicode emoji set with names and skin-tone variants, parsed once from a bundled
 * asset. The picker groups are built lazily and cached.
 */
object Emoji {

    /**
     * One picker entry: the sequence to insert, its searchable name, and its skin-tone variants,
     * which after loading hold only variants the device font can draw.
     */
    class Item(val ch: String, val name: String, val tones: List<String>)
    class Group(val name: String, val icon: String, val items: List<Item>)

    /**
     * Cache for the parsed groups; volatile so getGroups and groupsIfLoaded can read it without
     * taking the lock.
     */
    @Volatile private var loaded: List<Group>? = null

    /**
     * Group name to the icon shown on that group's category tab; a group missing here gets an
     * empty icon in flush.
     */
    private val ICONS = mapOf(
        "Smileys & Emotion" to "",
        "People & Body" to "",
        "Animals & Nature" to "",
        "Food & Drink" to "",
        "Travel & Places" to "",
        "Activities" to "",
        "Objects" to "",
        "Symbols" to "",
        "Flags" to "",
    )

    /** Skin-tone modifier code-point range, dropped when looking up a base animation. */
    private val TONE = 0x1F3FB..0x1F3FF

    /** Keys of every emoji and skin-tone variant on offer, filled while loading. */
    private val known: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Map of animated emoji keys to their animation names; empty if the asset can't be read. */
    private val animated: Map<String, String> by lazy {
        // A read failure is caught and yields an empty map, so lottieUrl then returns null for
        // everything and AnimatedEmoji shows plain text.
        runCatching {
            // Comment lines starting with # and blank lines are skipped; any other line "k rest"
            // maps k to rest, split at the first space.
            Repo.app.assets.open("emoji_animated.txt").bufferedReader().readLines()
                .filter { !it.startsWith("#") && !it.isBlank() }
                .associate { it.substringBefore(' ') to it.substringAfter(' ') }
        }.getOrDefault(emptyMap())
    }

    /**
     * Builds groups in asset order and must run under the lock in getGroups, since it also fills
     * the shared known set.
     */
    private fun load(): List<Group> {
        // A single Paint is reused for every hasGlyph check during the parse.
        val paint = Paint()
        val out = ArrayList<Group>()
        var current: String? = null
        var items = ArrayList<Item>()
        // Emits the pending group only when it has a name and at least one item, so a header whose
        // emoji were all undrawable yields no empty group. Replacing items afterwards gives each
        // group its own list.
        fun flush() {
            val n = current
            if (n != null && items.isNotEmpty()) out.add(Group(n, ICONS[n] ?: "", items))
            items = ArrayList()
        }
        Repo.app.assets.open("").bufferedReader().useLines { lines ->
            for (line in lines) {
                if (line.startsWith("")) {
                    flush()
                    current = line.substring(3)
                    continue
                }
                if (line.startsWith("#") || line.isBlank()) continue
                val parts = line.split(*charArrayOf())
                val ch = parts[0]
                // Only offer emoji the device font can draw.
                if (!paint.hasGlyph(ch)) continue
                // Variants that are empty or that the font cannot draw are dropped, so an emoji
                // whose variants all fail ends up with no tone dot and no long-press popup.
                val tones = parts.getOrNull(2)?.split(*charArrayOf())
                    ?.filter { it.isNotEmpty() && paint.hasGlyph(it) } ?: emptyList()
                items.add(Item(ch, parts.getOrElse(1) { "" }, tones))
                // The base key and each variant key go into known, which isEmoji checks first.
                known.add(key(ch))
                for (tone in tones) known.add(key(tone))
            }
        }
        // The final group has no following header to trigger it, so it is emitted here.
        flush()
        return out
    }

    /**
     * Double-checked locking: the fast path returns the cache, and the locked path rechecks so
     * concurrent first callers parse only once.
     */
    fun getGroups(): List<Group> = loaded ?: synchronized(this) { loaded ?: load().also { loaded = it } }

    /** As [getGroups], but only once already loaded; never triggers parsing. */
    fun groupsIfLoaded(): List<Group>? = loaded

    /** Compact id for an emoji sequence (code points in hex, FE0F dropped). */
    fun key(e: String): String =
        e.codePoints().filter { it != 0xFE0F }.toArray().joinToString("_") { Integer.toHexString(it) }

    /** Animated (Lottie) Noto emoji URL for an emoji sequence with an animation, or null.
     *  A skin-tone variant qualifies when its base emoji is animated. */
    fun lottieUrl(e: String): String? {
        // Example: for the thumbs-up with a medium skin tone the key is "1f44d_1f3fd", while the
        // base computed below drops the tone and becomes "1f44d".
        val key = key(e)
        val name = animated[key] ?: run {
            val base = e.codePoints().filter { it != 0xFE0F && it !in TONE }.toArray()
                .joinToString("_") { Integer.toHexString(it) }
            // The fallback applies only when dropping tones changed the key and the toneless base
            // has an entry in the animated map.
            key.takeIf { base != key && animated.containsKey(base) }
        } ?: return null
        return "https://fonts.gstatic.com/s/e/notoemoji/latest/$name/lottie.json"
    }

    /** Split a string into grapheme clusters (correct for ZWJ family / skin-tone). */
    fun graphemes(s: String): List<String> {
        // ICU character boundaries keep ZWJ sequences, tone modifiers and flags together in one
        // cluster.
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(s)
        val out = ArrayList<String>()
        var start = bi.first()
        var end = bi.next()
        // For an empty string next() returns DONE at once, so the result is an empty list.
        while (end != BreakIterator.DONE) {
            out.add(s.substring(start, end))
            start = end
            end = bi.next()
        }
        return out
    }

    /** Is this grapheme an emoji: one on offer, or one in the emoji code-point ranges
     *  or carrying a variation selector or keycap mark. */
    private fun isEmoji(s: String): Boolean {
        // Offered sequences match directly; the range checks below only look at the first code
        // point, so they catch emoji outside the bundled list.
        if (key(s) in known) return true
        val cp = s.codePointAt(0)
        return cp in 0x1F000..0x1FAFF ||
            cp in 0x2600..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF ||
            (s.length > 1 && (s.contains('\uFE0F') || s.contains('\u20E3')))
    }

    /**
     * If [text] is nothing but a short run of emoji, return them as graphemes; else null.
     * Caps at 3 so a sentence with an emoji doesn't qualify.
     */
    fun onlyEmoji(text: String): List<String>? {
        val t = text.trim()
        // The 40-character cutoff skips segmenting long text; trimming first means surrounding
        // spaces don't count.
        if (t.isEmpty() || t.length > 40) return null
        val g = graphemes(t).filter { it.isNotBlank() }
        // Three clusters at most: two emoji qualify, but four emoji return null.
        if (g.isEmpty() || g.size >= 4) return null
        return if (g.all { isEmoji(it) }) g else null
    }

    /** Remove the whole last grapheme from [text]. */
    fun removeLast(text: String): String {
        val g = graphemes(text)
        // Example: "a👍🏽" splits into "a" and the toned thumbs-up, so both code points of the emoji
        // are removed and "a" is returned.
        if (g.isEmpty()) return text
        return g.dropLast(1).joinToString("")
    }

    /** Record an emoji as the most recently used, keeping the latest 32. */
    fun used(e: String) {
        // Moves e to the front without duplicates. Example: recents [A, B, C] and used(B) give [B,
        // A, C]; the 33rd entry falls off.
        Repo.prefs.update { it.copy(recentEmoji = (listOf(e) + (it.recentEmoji.filter { x -> x != e })).take(32)) }
    }
}

@Composable
private fun EmojiCell(e: Emoji.Item, onPick: (String) -> Unit) {
    val c = p
    var tones by remember { mutableStateOf(false) }
    // A null long-press action leaves emoji without variants with only a tap.
    val hold = if (e.tones.isNotEmpty()) ({ tones = true }) else null
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).press(scale = .7f, haptic = true, long = hold) { onPick(e.ch) },
            contentAlignment = Alignment.Center,
        ) {
            Text(e.ch, fontSize = 27.sp, lineHeight = 30.sp)
            // The small dot in the corner marks cells that have skin-tone variants.
            if (e.tones.isNotEmpty()) Box(Modifier.align(Alignment.BottomEnd).padding(5.dp).size(4.dp).clip(CircleShape).background(c.faint.copy(.6f)))
        }
        // The popup is lifted 50dp above the cell's bottom edge; it is focusable, so an outside
        // tap dismisses it and resets tones.
        if (tones) Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -with(LocalDensity.current) { 50.dp.roundToPx() }),
            onDismissRequest = { tones = false }, properties = PopupProperties(focusable = true)) {
            // Skin-tone picker pops up above the cell.
            val shown = remember { mutableStateOf(false) }
            // Flipping shown after the first composition makes the scale animate from 0.6 to 1
            // instead of starting at 1.
            LaunchedEffect(Unit) { shown.value = true }
            val pop by animateFloatAsState(if (shown.value) 1f else .6f, Motion.pop(), label = "tones")
            // Alpha maps the scale range onto 0 to 1. Example: pop 0.8 gives (0.8 - 0.6) / 0.4 =
            // 0.5. Scaling is anchored at the bottom centre so it grows upward from the cell.
            Row(Modifier.graphicsLayer { scaleX = pop; scaleY = pop; alpha = ((pop - .6f) / .4f).coerceIn(0f, 1f); transformOrigin = TransformOrigin(.5f, 1f) }.emojiShadow()
                    .clip(RoundedCornerShape(22.dp)).background(c.floating).padding(4.dp),
                verticalAlignment = Alignment.Top) {
                // The base emoji comes first, then each variant; picking one closes the popup
                // before reporting the choice.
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
    // The lowData setting acts as a remember key so the URL is recomputed when it changes; while
    // Repo.lowData() is true no URL is built and the text fallback stays.
    val url = remember(lowData, e) { if (Repo.lowData()) null else Emoji.lottieUrl(e) }
    val comp = if (url != null) rememberLottieComposition(
        LottieCompositionSpec.Url(url), cacheKey = "emoji_${Emoji.key(e)}",
    ).value else null
    val animatable = rememberLottieAnimatable()
    // Holds the trigger from the first composition, so later changes can be told apart from the
    // initial value.
    val firstTrigger = remember { trigger }
    LaunchedEffect(comp, trigger) {
        val c = comp ?: return@LaunchedEffect
        // Example: with loop and playOnAppear both false, nothing plays on appear, but changing
        // trigger to a new value plays the animation once.
        val play = loop || playOnAppear || trigger != firstTrigger
        // When the animations setting is off, or play is false, the animation is snapped to its
        // first frame so a still image shows.
        if (settings.animations && play) animatable.animate(
            c, iterations = if (loop) LottieConstants.IterateForever else 1,
        )
        else animatable.snapTo(c, 0f)
    }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Cross-fades from the text glyph to the animation once the composition has loaded.
        Crossfade(comp != null, animationSpec = Motion.enter(220), label = "emoji") { ready ->
            if (ready && comp != null) LottieAnimation(comp, { animatable.progress }, Modifier.fillMaxSize(), renderMode = RenderMode.SOFTWARE)
            else {
                // The fallback glyph fills 80% of the box. Example: size 40dp gives a 32dp font
                // size converted to sp.
                val fontSize = with(LocalDensity.current) { (size * .8f).toSp() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(e, fontSize = fontSize, lineHeight = fontSize) }
            }
        }
    }
}

@Composable
fun EmojiPanel(onPick: (String) -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    val c = p; val settings by Repo.prefs.flow.collectAsState()
    // Starts with the cached groups when available; otherwise it loads them on the Default
    // dispatcher and the spinner shows until then.
    val groups by produceState(Emoji.groupsIfLoaded()) { if (value == null) value = withContext(Dispatchers.Default) { loadGroups() } }
    var query by remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val recents = settings.recentEmoji

    // Each row is a header label with its items; rows are rebuilt only when groups, query or
    // recents change.
    val rows = remember(groups, query, recents) {
        val loadedGroups = groups ?: return@remember emptyList()
        if (query.isNotBlank()) {
            val tokens = query.trim().lowercase().split(' ').filter { it.isNotEmpty() }
            // An item matches when its name contains every token. Example: "red heart" requires
            // both "red" and "heart" in the name.
            val hits = loadedGroups.flatMap { g -> g.items.filter { e -> tokens.all { t -> e.name.contains(t) } } }
            listOf("Results" to hits)
        } else buildList {
            // Recent items are built with an empty name and no variants, so they have no tone dot
            // and no popup.
            if (recents.isNotEmpty()) add("Recent" to recents.map { Emoji.Item(it, "", emptyList()) })
            loadedGroups.forEach { add(it.name to it.items) }
        }
    }
    // Grid index of each header, counting the header plus its cells. Example: Recent with 3 items
    // and then a group with 5 give starts [0, 4].
    val starts = remember(rows) { buildList { var i = 0; rows.forEach { add(i); i += 1 + it.second.size } } }
    // The active tab is the last header at or above the first visible item. Example: with starts
    // [0, 4, 10] and first visible item 6, row 1 is active.
    val activeRow by remember(starts) { derivedStateOf { starts.indexOfLast { it <= gridState.firstVisibleItemIndex }.coerceAtLeast(0) } }
    // Every change to the query returns the grid to the top, so results start at their header.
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
                 // A spinner fills the area until the groups have been produced.
                 if (groups == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner(size = 22.dp) }
                 else
                 LazyVerticalGrid(
                     GridCells.Adaptive(44.dp), Modifier.fillMaxSize(), state = gridState,
                     contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                 ) {
                     for ((header, items) in rows) {
                         // Header keys are prefixed so they stay distinct from cell keys, and
                         // their content type 0 differs from the cells' 1 so the grid reuses the
                         // two kinds separately.
                         item(key = "h:$header", span = { GridItemSpan(maxLineSpan) }, contentType = 0) {
                             Text(
                                 header.uppercase(), Modifier.padding(start = 8.dp, top = 10.dp, bottom = 4.dp),
                                 color = c.muted, style = T.label.copy(fontSize = 10.5.sp),
                             )
                         }
                         // Only the search results row can be empty, since empty recents and empty
                         // groups are never added; this shows a no-match message.
                         if (items.isEmpty()) item(key = "none:$header", span = { GridItemSpan(maxLineSpan) }) {
                             Text("No emoji called \u201c$query\u201d", Modifier.padding(8.dp), color = c.muted, style = T.small)
                         }
                         // Cells are composed lazily per category.
            items(items.size, EmojiItemKey({ "$header:${(it as Emoji.Item).ch}" }, items), contentType = EmojiItemContentType({ 1 }, items)) { i -> EmojiGridItem(i, items, onPick) }
                     }
                 }
        }

        // The category bar is hidden while searching, because then only the single results row
        // exists.
        if (query.isBlank() && rows.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), Arrangement.SpaceBetween, Alignment.Top) {
                rows.forEachIndexed { i, (name, items) ->
                    val active = i == activeRow
                    // Each tab animates its own background toward the accent tint when it becomes
                    // active.
                    val bg by animateColorAsState(if (active) c.accent.copy(.16f) else Color.Transparent, Motion.soft(), label = "cat$i")
                    Box(
                        Modifier.size(34.dp).clip(CircleShape).background(bg).press(scale = .85f, haptic = true) {
                            // Tapping a tab scrolls to that row's header index from starts.
                            scope.launch { gridState.animateScrollToItem(starts[i]) }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The Recent tab shows a clock icon; other tabs use the matching loaded
                        // group's icon, or the row's first emoji when no loaded group has that
                        // name.
                        if (name == "Recent") Icon(Ic.clock, "Recent", Modifier.size(18.dp), tint = if (active) c.accent else c.muted)
                        else Text(
                            Emoji.groupsIfLoaded()?.find { it.name == name }?.icon ?: items.firstOrNull()?.ch ?: "",
                            Modifier.graphicsLayer {
                                // Inactive tab glyphs are half transparent, and the active one is
                                // scaled up by 8%.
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

/**
 * The shadow follows the 22dp rounded shape; clip is false so the layer itself does not clip, and
 * the popup's own clip modifier is applied after it.
 */
private fun Modifier.emojiShadow() = then(Modifier.graphicsLayer {
    shadowElevation = 12.dp.toPx()
    shape = RoundedCornerShape(22.dp)
    clip = false
})

@Composable
internal fun LazyGridItemScope.EmojiGridItem(i: Int, items: List<Emoji.Item>,
                                             onPick: (String) -> Unit) {
    val emoji = items[i]
    // The pick wrapper is remembered and rebuilt only when onPick changes, so each cell receives
    // the same instance across recompositions.
    val pick = remember(onPick) { EmojiPick(onPick) }
    EmojiCell(emoji, pick)
}
