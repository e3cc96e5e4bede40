package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** An auth token plus the signed-in user. */
@Serializable
data class Session(val token: String, val user: User)
