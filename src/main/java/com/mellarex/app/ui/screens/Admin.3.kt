package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.p
import java.util.Calendar
import kotlin.collections.maxOrNull
import kotlin.collections.sum
import kotlin.ranges.coerceAtLeast

/** First 24 characters of a username as-is (case-sensitive). */
private fun String.takeName(): String = take(24)

/** Strips everything but [A-Za-z0-9_]. */
private fun String.sanitizeUsername(): String = replace(Regex("[^A-Za-z0-9_]"), "")

private enum class AdminTab(val label: String) {
    OVERVIEW("Overview"),
    USERS("Users"),
    ORGS("Orgs"),
    FEATURES("Features"),
    REPORTS("Reports"),
    APPLICATIONS("Applications"),
    ANNOUNCE("Announce"),
    SYSTEM("System"),
    LOGS("Logs"),
}

private fun timeAgo(ms: Long, now: Long): String {
    val d = now - ms
    // Integer division truncates, so 119,999 ms gives "1m" and 90,000,000 ms (1,500 min, 25 h)
    // gives "1d". A timestamp later than now gives a negative difference and shows "now".
    val m = (d / 60000).toInt()
    if (m < 1) return "now"
    if (m < 60) return "${m}m"
    val h = m / 60
    if (h < 24) return "${h}h"
    return "${h / 24}d"
}

private fun dayKey(ms: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    // MONTH is zero-based, hence +1. Zero padding makes keys sort as strings in date order, and
    // the default time zone decides which local day a timestamp falls on.
    return "%04d-%02d-%02d".format(
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
    )
}

/** Last [days] day keys, oldest → newest. */
private fun lastNDays(days: Int): List<String> {
    val out = mutableListOf<String>()
    val cal = Calendar.getInstance()
    // Counting i down from days-1 puts the oldest day first. Each step offsets a fresh clone, so
    // cal itself never moves. A days value of 0 or less yields an empty list.
    for (i in days - 1 downTo 0) {
        val c = cal.clone() as Calendar
        c.add(Calendar.DAY_OF_MONTH, -i)
        out.add(dayKey(c.timeInMillis))
    }
    return out
}

/** Tiny bar chart of [counts] (oldest → newest). */
@Composable
private fun Bars(title: String, counts: List<Long>) {
    val p = p
    val anim = remember { Animatable(0f) }
    // anim is remembered without a key, so after it reaches 1f a new counts list redraws at full
    // height without growing again.
    LaunchedEffect(counts) { anim.animateTo(1f, Motion.soft()) }
    Column(Modifier.padding(16.dp)) {
        Row {
            Text(title, style = T.bodyB, color = p.text, modifier = Modifier.weight(1f))
            Text("${counts.sum()} total", style = T.small, color = p.muted)
        }
        Spacer(Modifier.height(10.dp))
        // Flooring max at 1 keeps an all-zero list from dividing by zero, and those bars draw with
        // zero height.
        val max = (counts.maxOrNull() ?: 1L).coerceAtLeast(1L).toFloat()
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(90.dp)
        ) {
            // An empty list makes w infinite, but the loop then draws nothing.
            val w = size.width / counts.size
            counts.forEachIndexed { i, c ->
                val h = size.height * (c.toFloat() / max) * anim.value
                drawRect(
                    p.accent.copy(alpha = 0.9f),
                    topLeft = Offset(i * w + 1f, size.height - h),
                    size = Size(w - 2f, h),
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.adminUserDetailItem(u: User, info: AdminUserInfo, p: Palette) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UserAvatar(u, 88.dp, online = info.online)
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(u.name, style = T.title.copy(fontSize = 22.sp), color = p.text)
            if (u.verified) {
                Spacer(Modifier.width(6.dp)); Verified(18.dp)
            }
        }
        Text(
            "@${u.username}${if (u.banned) " · suspended" else ""}${if (u.admin) " · admin" else ""}",
            style = T.small,
            color = if (u.banned) p.danger else p.muted
        )
        if (u.bio.isNotBlank()) Text(
            u.bio,
            style = T.body,
            color = p.text,
            modifier = Modifier.padding(top = 6.dp)
        )

    }
}
