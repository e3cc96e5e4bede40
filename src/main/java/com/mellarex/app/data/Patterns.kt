package com.mellarex.app.data

/** Links in message text: with a scheme, or a bare www. host. */
val URL_RE = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]'’]")

/** @mentions of a username. */
val MENTION_RE = Regex("(?<![\\w@])@[A-Za-z0-9_.]{2,32}")
