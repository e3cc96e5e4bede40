/*
 * Shared option lists: reaction strings, and message timers as pairs of seconds and label.
 */
package com.mellarex.app.data

val REACTIONS = listOf("\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDC4D", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F")

val TIMERS = listOf(0 to "Off", 3600 to "1 hour", 86400 to "24 hours", 604800 to "7 days", 2592000 to "30 days")

/**
 * Secret timers have no Off choice and start at one hour.
 */
val SECRET_TIMERS = listOf(3600 to "1 hour", 21600 to "6 hours", 86400 to "24 hours",
    259200 to "3 days", 604800 to "7 days")
