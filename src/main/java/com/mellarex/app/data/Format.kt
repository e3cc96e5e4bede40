package com.mellarex.app.data

import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

/* Time formatters (the part Repo needs until the UI kit's Format.kt lands; that one replaces this). */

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

/** A client id for a message not yet confirmed by the server; placeholder ids start with "c_". */
fun newCid(): String = "c_" + UUID.randomUUID().toString().replace("-", "")
