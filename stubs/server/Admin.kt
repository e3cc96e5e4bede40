// The replacement backend (stand-in for the app's server): the admin endpoints (stats, daily, settings, users, groups,
// messages, reports, reset). The first account registered is the admin.
package com.mellarex.server

import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.DayStat
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Group
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.data.Stats
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement

private fun Server.row(g: Group, uid: String? = null) = AdminGroupRow(g.id, g.name, g.about, g.avatar.ifEmpty { null }, g.hue, g.members.size,
    users[g.owner], g.isPrivate, g.createdAt, when (uid) { null -> ""; g.owner -> "owner"; in g.admins -> "admin"; else -> "member" })

private fun Server.stats() = AdminStats(Stats(users.size.toLong(), msgs.size.toLong(), groups.size.toLong()), socks.size, settings)

fun Server.admin(c: Call): JsonElement? {
    if (c.path.getOrNull(1) != "admin") return null
    if (users[c.me]?.admin != true) fail(403, "Only the server's admins can do that.")
    val q = c.q["q"].orEmpty().lowercase()
    fun user() = users[c.a[0]] ?: fail(404, "No such user.")
    fun group() = groups[c.a[0]] ?: fail(404, "No such group.")
    return when {
        c.on("GET /api/admin/stats") -> out(stats())
        c.on("GET /api/admin/daily") -> out(AdminDaily((13 downTo 0).map { LocalDate.now().minusDays(it.toLong()).toString() }.map { d ->
            DayStat(d, users.values.count { it.createdAt.startsWith(d) }.toLong(), msgs.values.count { it.createdAt.startsWith(d) }.toLong())
        }, reports.values.count { it.status == "pending" }))
        // Wipes every group, file, story and report; accounts stay. The admin's own password confirms it.
        c.on("POST /api/admin/reset") -> {
            if (passwords[c.me] != sha(c.str("password").orEmpty())) fail(403, "Wrong password.")
            groups.keys.toList().forEach { dropGroup(it) }
            files.clear(); dir.listFiles()?.forEach { it.delete() }
            stories.clear(); reports.clear()
            OK
        }
        c.on("PATCH /api/admin/settings") -> { settings = settings.merge(c.body, "autoVerify", "signupsOff"); out(stats()) }
        c.on("GET /api/admin/users") -> out(users.values.filter { it.username.contains(q) || it.name.lowercase().contains(q) }.map { it.copy(online = online(it.id)) })
        c.on("GET /api/admin/users/*") -> {
            val u = user()
            out(AdminUserInfo(u.copy(online = online(u.id)), u.createdAt, u.lastSeen, online(u.id), msgs.values.count { it.from == u.id }.toLong(),
                groups.values.filter { u.id in it.members }.map { row(it, u.id) }, reports.values.count { it.target == u.id },
                if (ms(u.premiumUntil) > System.currentTimeMillis()) u.premiumVia else ""))
        }
        c.on("PATCH /api/admin/users/*") -> {
            val u = user()
            var n = u.merge(c.body, "banned", "verified", "name", "bio")
            c.str("username")?.let { un -> if (users.values.any { it.username == un && it.id != u.id }) fail(409, "That username is taken."); n = n.copy(username = un) }
            if (c.bool("removePhoto") == true) n = n.copy(avatar = "")
            users[u.id] = n
            if (n.banned) kick(u.id)
            out(n)
        }
        c.on("DELETE /api/admin/users/*") -> { removeUser(user().id); OK }
        c.on("POST /api/admin/users/*/signout") -> { kick(user().id); OK }
        c.on("GET /api/admin/groups") -> out(groups.values.filter { it.name.lowercase().contains(q) }.map { row(it) })
        c.on("GET /api/admin/groups/*") -> {
            val g = group()
            out(AdminGroupInfo(row(g), g.members.mapNotNull { users[it] }.map {
                AdminMember(it.id, it.name, it.username, it.avatar.ifEmpty { null }, it.hue, it.verified, row(g, it.id).role, it.banned)
            }, if (g.isPrivate) null else msgs.values.filter { it.group && it.to == g.id }.takeLast(100)))
        }
        c.on("PATCH /api/admin/groups/*") -> {
            var g = group().merge(c.body, "name", "about")
            if (c.bool("removePhoto") == true) g = g.copy(avatar = "")
            save(g)
            out(row(g))
        }
        c.on("DELETE /api/admin/groups/*") -> { dropGroup(group().id); OK }
        c.on("POST /api/admin/groups/*/owner/*") -> {
            val g = group()
            if (c.a[1] !in g.members) fail(404, "They aren't in this group.")
            save(g.copy(owner = c.a[1], admins = (g.admins - c.a[1] + g.owner).distinct()))
            OK
        }
        c.on("DELETE /api/admin/groups/*/members/*") -> { leave(group(), c.a[1]); OK }
        c.on("DELETE /api/admin/messages/*") -> {
            val m = msgs[c.a[0]] ?: fail(404, "No such message.")
            val n = m.copy(deleted = true, text = "", file = null, poll = null, enc = null, replyTo = null, shared = null).also { msgs[it.id] = it }
            emit(n, Frame("delete", id = n.id, msg = n, from = c.me))
            OK
        }
        c.on("GET /api/admin/reports") -> {
            val list = reports.values.filter { c.q["status"].isNullOrEmpty() || it.status == c.q["status"] }.reversed()
            out(ReportsResp(list, list.flatMap { listOf(it.reporter, it.target) }.distinct().mapNotNull { users[it] }.associateBy { it.id }))
        }
        c.on("PATCH /api/admin/reports/*") -> {
            val r = reports[c.a[0]] ?: fail(404, "No such report.")
            reports[r.id] = r.copy(status = c.str("status") ?: fail(400, "No status."))
            OK
        }
        else -> null
    }
}
