/*
 * Admin flags for serialization; missing fields decode with autoVerify on and signupsOff off.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminSettings(val autoVerify: Boolean = true, val signupsOff: Boolean = false)
