package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** A group together with its resolved people roster. */
@Serializable
data class GroupView(
  val group: Group,
  val people: List<User> = emptyList(),
)
