package com.mellarex.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay

/* Time and size formatters. Server timestamps are ISO-8601 strings (UTC); the app works in epoch
 * millis and shows local time. */

/** Millis of a server timestamp; 0 for null, blank or unreadable text. */
fun ts(iso: String?): Long {
    if (iso.isNullOrBlank()) return 0L
    return runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .getOrDefault(0L)
}

/** The server form of [ms]: ISO-8601 in UTC. */
fun isoAt(ms: Long): String = Instant.ofEpochMilli(ms).toString()

fun nowIso(): String = isoAt(System.currentTimeMillis())

private fun fmt(pattern: String) = DateTimeFormatter.ofPattern(pattern, Locale.getDefault())

private fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

private fun timeOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

/** Local time of day, 24-hour: "14:05". */
fun clock(ms: Long): String = timeOf(ms).format(fmt("HH:mm"))

/**
 * A compact label for lists: the time for today, "Yesterday", the weekday within the last week,
 * the day and month this year, and the full date before that. 0 (no time) gives "".
 */
fun shortTime(ms: Long): String {
    if (ms <= 0L) return ""
    val day = dateOf(ms)
    val today = LocalDate.now()
    return when {
        day == today -> clock(ms)
        day == today.minusDays(1) -> "Yesterday"
        day.isAfter(today.minusDays(7)) && day.isBefore(today) -> timeOf(ms).format(fmt("EEE"))
        day.year == today.year -> timeOf(ms).format(fmt("d MMM"))
        else -> timeOf(ms).format(fmt("d MMM yyyy"))
    }
}

/** Date and time in full: "3 Mar 2025, 14:05". */
fun fullTime(ms: Long): String = timeOf(ms).format(fmt("d MMM yyyy, HH:mm"))

/** A day heading: "Today", "Yesterday", "Monday, 3 March", or with the year when it isn't this one. */
fun dayLabel(ms: Long): String {
    val day = dateOf(ms)
    val today = LocalDate.now()
    return when {
        day == today -> "Today"
        day == today.minusDays(1) -> "Yesterday"
        day.year == today.year -> timeOf(ms).format(fmt("EEEE, d MMMM"))
        else -> timeOf(ms).format(fmt("d MMMM yyyy"))
    }
}

/** A length in seconds as "m:ss", or "h:mm:ss" from an hour on; fractions are dropped. */
fun duration(sec: Double): String {
    val s = sec.toLong().coerceAtLeast(0L)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/** Presence under a name: "online", or when the person was last seen. */
fun lastSeenText(online: Boolean, lastSeen: String?): String {
    if (online) return "online"
    val ms = ts(lastSeen)
    if (ms <= 0L) return "last seen recently"
    val day = dateOf(ms)
    val today = LocalDate.now()
    return when {
        day == today -> "last seen at ${clock(ms)}"
        day == today.minusDays(1) -> "last seen yesterday at ${clock(ms)}"
        else -> "last seen ${shortTime(ms)}"
    }
}

/** A file size: "512 B", "1.5 KB", "3.2 MB", "1.1 GB" (steps of 1024). */
fun bytes(n: Long): String {
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = n / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return if (v >= 100) "%.0f %s".format(Locale.US, v, units[i]) else "%.1f %s".format(Locale.US, v, units[i])
}

/** A client id for a message not yet confirmed by the server; placeholder ids start with "c_". */
fun newCid(): String = "c_" + UUID.randomUUID().toString().replace("-", "")

/** Full years since a "YYYY-MM-DD" birth date; null when the text isn't a past date. */
fun ageFrom(dob: String): Int? {
    val born = runCatching { LocalDate.parse(dob.trim()) }.getOrNull() ?: return null
    val today = LocalDate.now()
    if (born.isAfter(today)) return null
    return Period.between(born, today).years
}

/** The time since [startMs] as a running "m:ss" clock, ticking each second; "0:00" until it starts. */
@Composable
fun useClock(startMs: Long): String {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startMs) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000L - now % 1000L)
        }
    }
    return if (startMs <= 0L) "0:00" else duration((now - startMs) / 1000.0)
}
