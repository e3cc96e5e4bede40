package com.mellarex.app.data

import java.security.MessageDigest

/** SHA-256 of the UTF-8 bytes of [text], as 64 lowercase hex digits. */
fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
