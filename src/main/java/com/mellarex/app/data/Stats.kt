/*
 * Serializable counts of users, messages and groups; any field missing from the input decodes as
 * zero.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Stats(val users: Long = 0, val messages: Long = 0, val groups: Long = 0)
