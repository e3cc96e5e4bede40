// Plain stand-in for ML Kit language identification (not served here). It tells a language only by the
// script of the text: Latin counts as English, a script it doesn't know gives "und" (undetermined).
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LanguageIdentification {
    fun getClient() = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() {
    fun identifyLanguage(text: String): Task<String> {
        // The script with the most letters in the text decides.
        val counts = text.filter { it.isLetter() }.groupingBy { Character.UnicodeScript.of(it.code) }.eachCount()
        val tag = when (counts.maxByOrNull { it.value }?.key) {
            Character.UnicodeScript.LATIN -> "en"
            Character.UnicodeScript.CYRILLIC -> "ru"
            Character.UnicodeScript.GREEK -> "el"
            Character.UnicodeScript.ARABIC -> "ar"
            Character.UnicodeScript.HEBREW -> "he"
            Character.UnicodeScript.DEVANAGARI -> "hi"
            Character.UnicodeScript.THAI -> "th"
            Character.UnicodeScript.HANGUL -> "ko"
            Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> "ja"
            Character.UnicodeScript.HAN -> "zh"
            else -> "und"
        }
        return Tasks.forResult(tag)
    }
}
