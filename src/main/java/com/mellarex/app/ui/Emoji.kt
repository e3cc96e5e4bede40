package com.mellarex.app.ui

import android.graphics.Paint
import android.icu.text.BreakIterator
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Settings
import java.util.concurrent.ConcurrentHashMap

/**
 * Unicode emoji set with names and skin-tone variants, parsed once from a bundled
 * asset. The picker groups are built lazily and cached.
 */
object Emoji {

    class Item(val ch: String, val name: String, val tones: List<String>)
    class Group(val name: String, val icon: String, val items: List<Item>)

    @Volatile private var loaded: List<Group>? = null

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
        runCatching {
            Repo.app.assets.open("emoji_animated.txt").bufferedReader().readLines()
                .filter { !it.startsWith("#") && !it.isBlank() }
                .associate { it.substringBefore(' ') to it.substringAfter(' ') }
        }.getOrDefault(emptyMap())
    }

    private fun load(): List<Group> {
        val paint = Paint()
        val out = ArrayList<Group>()
        var current: String? = null
        var items = ArrayList<Item>()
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
                val tones = parts.getOrNull(2)?.split(*charArrayOf())
                    ?.filter { it.isNotEmpty() && paint.hasGlyph(it) } ?: emptyList()
                items.add(Item(ch, parts.getOrElse(1) { "" }, tones))
                known.add(key(ch))
                for (tone in tones) known.add(key(tone))
            }
        }
        flush()
        return out
    }

    fun getGroups(): List<Group> = loaded ?: synchronized(this) { loaded ?: load().also { loaded = it } }

    /** As [getGroups], but only once already loaded; never triggers parsing. */
    fun groupsIfLoaded(): List<Group>? = loaded

    /** Compact id for an emoji sequence (code points in hex, FE0F dropped). */
    fun key(e: String): String =
        e.codePoints().filter { it != 0xFE0F }.toArray().joinToString("_") { Integer.toHexString(it) }

    /** Animated (Lottie) Noto emoji URL for an emoji sequence with an animation, or null.
     *  A skin-tone variant qualifies when its base emoji is animated. */
    fun lottieUrl(e: String): String? {
        val key = key(e)
        val name = animated[key] ?: run {
            val base = e.codePoints().filter { it != 0xFE0F && it !in TONE }.toArray()
                .joinToString("_") { Integer.toHexString(it) }
            key.takeIf { base != key && animated.containsKey(base) }
        } ?: return null
        return "https://fonts.gstatic.com/s/e/notoemoji/latest/$name/lottie.json"
    }

    /** Split a string into grapheme clusters (correct for ZWJ family / skin-tone). */
    fun graphemes(s: String): List<String> {
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(s)
        val out = ArrayList<String>()
        var start = bi.first()
        var end = bi.next()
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
        if (t.isEmpty() || t.length > 40) return null
        val g = graphemes(t).filter { it.isNotBlank() }
        if (g.isEmpty() || g.size >= 4) return null
        return if (g.all { isEmoji(it) }) g else null
    }

    /** Remove the whole last grapheme from [text]. */
    fun removeLast(text: String): String {
        val g = graphemes(text)
        if (g.isEmpty()) return text
        return g.dropLast(1).joinToString("")
    }

    /** Record an emoji as the most recently used, keeping the latest 32. */
    fun used(e: String) {
        Repo.prefs.update { it.copy(recentEmoji = (listOf(e) + (it.recentEmoji.filter { x -> x != e })).take(32)) }
    }
}
