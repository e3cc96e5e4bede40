/*
 * Serializable record holding one integer timer, decoded as zero when absent.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatPrefs(val timer: Int = 0)
