package com.mellarex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A group with its owner, admins and members.
 *
 * `isPrivate` is serialized under the name `private`.
 */
@Serializable
data class Group(
  val id: String,
  val name: String = "",
  val about: String = "",
  val avatar: String = "",
  val hue: Int = 0,
  val owner: String = "",
  val admins: List<String> = emptyList(),
  val members: List<String> = emptyList(),
  val createdAt: String = "",
  @SerialName("private") val isPrivate: Boolean = false,
) {
  /**
   * The owner counts as an admin even when not listed in `admins`; membership in `members` is
   * never checked.
   */
  fun isAdmin(uid: String): Boolean = owner == uid || admins.contains(uid)
}
