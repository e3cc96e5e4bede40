// The replacement backend (stand-in for the app's server): groups, their members, admins and owner, read marks,
// and invite links with preview and join.
package com.mellarex.server

import com.mellarex.app.data.CodeResp
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Group
import com.mellarex.app.data.GroupView
import com.mellarex.app.data.InvitePreview
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

fun Server.view(g: Group, viewer: String?) = out(GroupView(g, g.members.filter { it in users }.map { pub(it, viewer) }))

/** Stores a changed group and tells its members; [was] (the members before) who are gone get "group_gone". */
fun Server.save(g: Group, was: List<String> = g.members) {
    groups[g.id] = g
    g.members.forEach { send(it, Frame("group", g = g, group = g.id)) }
    (was - g.members.toSet()).forEach { send(it, Frame("group_gone", group = g.id)) }
}

fun Server.dropGroup(id: String) {
    val g = groups.remove(id) ?: return
    msgs.values.removeAll { it.group && it.to == id }
    invites.values.removeAll { it == id }
    rooms.remove(id); reads.remove(id); timers.remove(id)
    g.members.forEach { send(it, Frame("group_gone", group = id)) }
}

/** [uid] leaves [g]; an owner who leaves hands the group to an admin, else to the longest member; the last one out ends it. */
fun Server.leave(g: Group, uid: String) {
    val rest = g.members - uid
    if (rest.isEmpty()) return dropGroup(g.id)
    val owner = if (g.owner != uid) g.owner else g.admins.firstOrNull { it in rest } ?: rest.first()
    save(g.copy(members = rest, admins = g.admins - uid - owner, owner = owner), g.members)
}

fun Server.groupRoutes(c: Call): JsonElement? {
    if (c.on("POST /api/groups")) {
        val name = c.str("name")?.trim().orEmpty().ifEmpty { fail(400, "Give the group a name.") }
        val g = Group(newId("g"), name, hue = (0..359).random(), owner = c.me, createdAt = iso(),
            members = (listOf(c.me) + c.list("members").orEmpty().filter { it in users }).distinct())
        save(g)
        return view(g, c.me)
    }
    if (c.on("GET /api/join/*") || c.on("POST /api/join/*")) {
        val g = groups[invites[c.a[0]]] ?: fail(404, "This invite link is no longer valid.")
        if (c.method == "GET") return out(InvitePreview(g.id, g.name, g.about, g.avatar, g.hue, g.members.size, c.me in g.members))
        if (c.me !in g.members) {
            save(g.copy(members = g.members + c.me))
            post(c.me, Frame("msg", group = g.id, kind = "system", text = "${users[c.me]!!.name} joined with an invite link"))
        }
        return view(groups[g.id]!!, c.me)
    }
    if (c.path.size < 3 || c.path[1] != "groups") return null
    val g = groups[c.path[2]] ?: fail(404, "No such group.")
    val me = c.me
    if (me !in g.members && users[me]?.admin != true) fail(403, "You're not in this group.")
    fun admin() { if (!g.isAdmin(me)) fail(403, "Only group admins can do that.") }
    fun owner() { if (g.owner != me) fail(403, "Only the group's owner can do that.") }
    fun member(id: String) = id.takeIf { it in g.members } ?: fail(404, "They aren't in this group.")
    when {
        c.on("GET /api/groups/*") -> {}
        c.on("PATCH /api/groups/*") -> {
            admin()
            val n = g.merge(c.body, "name", "about", "avatar", "private")
            if (n.name.isBlank()) fail(400, "Give the group a name.")
            save(n)
        }
        c.on("DELETE /api/groups/*") -> { owner(); dropGroup(g.id); return OK }
        c.on("POST /api/groups/*/members") -> {
            admin()
            save(g.copy(members = (g.members + c.list("ids").orEmpty().filter { it in users }).distinct()))
        }
        c.on("DELETE /api/groups/*/members/*") -> {
            val who = member(c.a[1])
            if (who != me) { admin(); if (who == g.owner) fail(403, "The owner can't be removed.") }
            leave(g, who)
            return OK
        }
        c.on("POST /api/groups/*/admins/*") -> { owner(); save(g.copy(admins = (g.admins + member(c.a[1])).distinct())) }
        c.on("DELETE /api/groups/*/admins/*") -> { owner(); save(g.copy(admins = g.admins - c.a[1])) }
        c.on("POST /api/groups/*/owner") -> {
            owner()
            val to = member(c.str("to").orEmpty())
            save(g.copy(owner = to, admins = (g.admins - to + me).distinct()))
        }
        c.on("GET /api/groups/*/reads") ->
            return buildJsonObject { put("reads", JsonObject(reads[g.id].orEmpty().mapValues { JsonPrimitive(it.value) })) }
        c.on("GET /api/groups/*/invite") || c.on("POST /api/groups/*/invite") -> {
            if (c.method == "POST") { admin(); invites.values.removeAll { it == g.id } }
            val code = invites.entries.firstOrNull { it.value == g.id }?.key
                ?: UUID.randomUUID().toString().replace("-", "").take(10).also { invites[it] = g.id }
            return out(CodeResp(code))
        }
        else -> return null
    }
    return view(groups[g.id] ?: g, me)
}
