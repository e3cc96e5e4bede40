/*
 * Translates up to 40 untranslated text messages on the device, merges results into
 * Repo.translated and saves them; quiet hides two toasts.
 */
package com.mellarex.app.data

import kotlinx.coroutines.flow.update

internal suspend fun translateMessages(list: List<Message>, quiet: Boolean) {
    // Uses the Repo.plain entry over m.text; skips deleted, blank or already translated messages.
    val candidates = list.filter { m ->
        m.kind == "text" && (Repo.plain.value[m.id] ?: m.text).isNotBlank() && !m.deleted && !Repo.translated.value.containsKey(m.id)
    }.take(40)
    if (candidates.isEmpty()) return
    val texts = candidates.map { Repo.plain.value[it.id] ?: it.text }
    // downloadsShown.add returns false for a seen language, so its download toast appears once.
    runCatching { OnDevice.translate(texts, Repo.languageCode()) { lang -> if (Repo.downloadsShown.add(lang)) Repo.toast("Getting " + Repo.language() + " for translation. Just once, then it works offline.") } }
        .onSuccess { results ->
            val pairs = candidates.zip(results).mapNotNull { (m, v) -> v?.let { m.id to it } }.toMap()
            if (pairs.isEmpty() && !quiet) Repo.toast("That’s already in " + Repo.language() + ".")
            Repo.translated.update { it + pairs }
            // Saves only the last 4000 entries, in map iteration order.
            Repo.local.saveObj("translated", Local.stringMap, Repo.translated.value.entries.toList().takeLast(4000).associate { it.key to it.value })
        }
        .onFailure { if (!quiet) Repo.toast("Couldn’t translate. Check your connection for the one-time language download.") }
}
