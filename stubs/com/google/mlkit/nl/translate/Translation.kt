// Plain stand-in for ML Kit on-device translation (not served here, and its language models are downloaded
// from outside at run time). The model download fails as it does offline, so nothing is translated.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.IOException

object TranslateLanguage {
    private val tags = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa", "fi",
        "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt",
        "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta",
        "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"
    )

    /** The language part of a tag such as "pt-BR", or null when it isn't one of the translatable languages. */
    fun fromLanguageTag(tag: String): String? =
        tag.substringBefore('-').substringBefore('_').lowercase().let { if (it == "iw") "he" else it }.takeIf { it in tags }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(s: String) = apply { source = s }
        fun setTargetLanguage(t: String) = apply { target = t }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private fun offline() = IOException("Can't download the ${options.sourceLanguage}>${options.targetLanguage} model: no connection.")

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(offline())

    /** Without a downloaded model there is nothing to translate with. */
    fun translate(text: String): Task<String> = Tasks.forException(offline())
}
