package com.mellarex.app.data

import kotlinx.coroutines.flow.update

/**
 * Fetch the link preview for a URL and store it in the previews map. A failed
 * fetch, or a preview with neither title nor description, is stored as a
 * `null` entry.
 */
internal suspend fun preview(url: String) {
    val p = runCatching { Api.preview(url) }.getOrNull()
    val meaningful = p != null && (p.title.isNotBlank() || p.description.isNotBlank())
    // A null entry, unlike a missing key, shows the URL was already looked up.
    val next = if (!meaningful) url to null else url to p
    Repo.previews.update { m -> m + next }
}
