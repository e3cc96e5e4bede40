/*
 * Translates a batch of strings on-device with ML Kit. Each item's language is identified, then a
 * translator for that source>target pair is fetched from a cache or created, its model is
 * downloaded once, and the item is translated. The translator cache and the set of ready pairs
 * live for the whole process and are guarded by synchronized blocks.
 */
package com.mellarex.app.data

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

object OnDevice {
    private val translators = HashMap<String, Translator>()
    private val ready = HashSet<String>()
    private val identifier: LanguageIdentifier by lazy { LanguageIdentification.getClient() }

    fun supports(target: String) = TranslateLanguage.fromLanguageTag(target) != null

    /** Translate items into [target] fully on-device. Throws if the target language isn't on-device. */
    suspend fun translate(
        items: List<String>,
        target: String,
        onStatus: (String) -> Unit
    ): List<String?> {
        val tgt = TranslateLanguage.fromLanguageTag(target)
            ?: throw IllegalStateException("Translation into this language isn’t available on the phone.")
        val results = ArrayList<String?>(items.size)
        for (item in items) {
            // A failed identification becomes null instead of an exception, so that item gets a
            // null result and the rest of the batch still runs.
            val detected = runCatching { await(identifier.identifyLanguage(item)) }.getOrNull()
            val src = detected?.let { TranslateLanguage.fromLanguageTag(it) }
            // Null marks text that is undetected, not supported on-device, or already in the
            // target language, so results stay index-aligned with items.
            if (src == null || src == tgt) {
                results.add(null); continue
            }
            // Keys look like "en>de" and index both the translator cache and the ready set.
            val key = "$src>$tgt"
            val translator = synchronized(translators) {
                translators.getOrPut(key) {
                    Translation.getClient(
                        TranslatorOptions.Builder()
                            .setSourceLanguage(src)
                            .setTargetLanguage(tgt)
                            .build()
                    )
                }
            }
            if (synchronized(ready) { key !in ready }) {
                // Reports the pair key before the first model download for that pair in this
                // process.
                onStatus(key)
                await(translator.downloadModelIfNeeded(DownloadConditions.Builder().build()))
                synchronized(ready) { ready.add(key) }
            }
            results.add(await(translator.translate(item)))
        }
        return results
    }
}
