package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Reply of the rewarded-ad start: the ticket that adDone redeems. */
@Serializable
data class Ticket(val ticket: String = "")
