package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.MENTION_RE
import com.mellarex.app.data.Repo
import com.mellarex.app.data.URL_RE
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlin.ranges.coerceAtMost
import kotlin.text.Regex

private val EMAIL_RE = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
/**
 * Matches 9 to 17 digits, spaces or dashes, plus an optional '+'; the lookarounds reject runs
 * inside words or URL paths.
 */
private val PHONE_RE = Regex("(?<![\\w/])\\+?\\d[\\d \\-]{7,15}\\d(?![\\w/])")
@Composable
private fun RichText(s: String, color: Color, useColor: Boolean, showLink: Boolean = true) {
    val pal = p
    val linkColor = when {
        useColor -> color
        // The squared gap is below 0.01 when accent and text luminance differ by under 0.1, so
        // links fall back to a fixed blue to stay visible against body text.
        pal.accent != pal.text -> if ((pal.accent.luminance() - pal.text.luminance()) * (pal.accent.luminance() - pal.text.luminance()) < 0.01f) {
            if (pal.dark) Color(0xFF8AB4FF) else Color(0xFF2747D4)
        } else pal.accent
        else -> if (pal.dark) Color(0xFF8AB4FF) else Color(0xFF2747D4)
    }
    // Text over 900 characters starts collapsed to 700, so "Read more" always hides at least 200;
    // a new string resets it.
    var expanded by remember(s) { mutableStateOf(s.length <= 900) }
    val shown = if (expanded) s else s.take(700).trimEnd() + "…"
    val text = remember(color, shown, linkColor) { buildAnnotatedString {
        val linkStyle = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        val mentionStyle = TextLinkStyles(SpanStyle(color = linkColor, fontWeight = FontWeight(800)))
        // Each match is tagged with its kind: u = URL, m = mention, e = e-mail, p = phone
        val all = URL_RE.findAll(shown).map { Pair(it.range, "u") } +
                MENTION_RE.findAll(shown).map { Pair(it.range, "m") } +
                EMAIL_RE.findAll(shown).map { Pair(it.range, "e") } +
                PHONE_RE.findAll(shown).map { Pair(it.range, "p") }
        var i = 0
        // sortedBy is stable, so on equal starts the URL, mention, e-mail, phone order decides,
        // and the earlier-starting match wins overlaps.
        all.sortedBy { it.first.first }.forEach { (range, kind) ->
            // Skip matches overlapping one already linked
            if (range.first < i) return@forEach
            append(shown.substring(i, range.first))
            val value = shown.substring(range)
            when (kind) {
                "u" -> { val href = if (value.startsWith("http")) value else "https://$value"
                    withLink(LinkAnnotation.Url(href, linkStyle)) { append(value) } }
                "p" -> { val n = value.filter { it.isDigit() || it == '+' }
                    withLink(LinkAnnotation.Url("tel:$n", linkStyle)) { append(value) } }
                "e" -> withLink(LinkAnnotation.Url("mailto:$value", linkStyle)) { append(value) }
                else -> withLink(LinkAnnotation.Clickable("mention", mentionStyle) { Repo.openMention(value) }) { append(value) }
            }
            i = range.last + 1
        }
        append(shown.substring(i.coerceAtMost(shown.length)))
    } }
    // Checks the full string; short text without letters, digits or listed punctuation is shown
    // enlarged.
    val emojiOnly = s.length <= 8 && s.none { it.isLetterOrDigit() } && s.isNotBlank() && s.none { it in "!?.,:;" }
    Text(text, color = color, style = if (emojiOnly) T.body.copy(fontSize = 28.5.sp, lineHeight = 33.sp) else T.body)
    if (!expanded) {
        Text("Read more",
            Modifier.padding(top = 4.dp).press { expanded = true },
            color = linkColor, style = T.small.copy(fontWeight = FontWeight(800)))
    }
    // Preview card for the first link in the text
    val firstUrl = remember(s) { URL_RE.find(s)?.value?.let { if (it.startsWith("http")) it else "https://$it" } }
    if (firstUrl != null && showLink) LinkCard(firstUrl, color, useColor)
}
