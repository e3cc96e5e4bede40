/*
 * Pairs an online flag with a nullable last-seen string, and compares and hashes by both fields.
 * Two snapshots holding the same values are therefore interchangeable as map keys.
 */
package com.mellarex.app.data

/** A peer presence snapshot. */
class Presence(
    val online: Boolean,
    val lastSeen: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Presence) return false

        if (online != other.online) return false
        if (lastSeen != other.lastSeen) return false

        return true
    }

    override fun hashCode(): Int {
        var result = online.hashCode()
        // A null `lastSeen` contributes 0.
        result = 31 * result + (lastSeen?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Presence(online=$online, lastSeen=$lastSeen)"
    }
}
