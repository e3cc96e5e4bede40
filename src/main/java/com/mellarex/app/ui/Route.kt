package com.mellarex.app.ui

/**
 * The app's screens. Each carries its navigation key.
 */
sealed class Route(val key: String) {
    data object Hub : Route("hub")
    data object Blueprint : Route("blueprint")
    data object Contacts : Route("contacts")
    data object EditProfile : Route("me")
    /**
     * The key embeds the id, so each profile is a distinct navigation entry.
     */
    data class Profile(val id: String) : Route("profile:$id")
    data object LockSettings : Route("lock")
    /**
     * Parameterized keys keep a fixed prefix, so keys from different route types never collide.
     */
    data class Chat(val id: String) : Route("chat:$id")
    data class GroupInfo(val id: String) : Route("group:$id")
    data object CompanionSetup : Route("companion-setup")
    data object Companion : Route("companion")
    data object Admin : Route("admin")
    data object Calls : Route("calls")
    data object DataLang : Route("data")
    data object Blocked : Route("blocked")
    data object Premium : Route("premium")
    data object Delivery : Route("delivery")
    /** Verification screen for one peer. */
    data class Verify(val peer: String) : Route("verify:$peer")
    /** A shared document; only [id] is part of the key. */
    data class SharedDoc(val id: String, val chat: String) : Route("doc:$id")
    data object NewGroup : Route("newgroup")
    /** Add members to an existing group. */
    data class AddMembers(val group: String) : Route("add:$group")
    /** Join a group by its invite code. */
    data class Join(val code: String) : Route("join:$code")
    data object Notifications : Route("notifications")
    data object Appearance : Route("appearance")
    data object Privacy : Route("privacy")
    data object About : Route("about")
}
