// The replacement backend (stand-in for the app's server): stories, uploads, the call log and ICE servers, push,
// config and premium (every account unpaid), the rewarded-ad tickets, companion and translation stand-in replies,
// link previews built from the URL alone, reports and crash notes.
package com.mellarex.server

import com.mellarex.app.data.AdsInfo
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.Frame
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.PlayInfo
import com.mellarex.app.data.PremiumStatus
import com.mellarex.app.data.PushCheck
import com.mellarex.app.data.Report
import com.mellarex.app.data.ServerConfig
import com.mellarex.app.data.StoriesResp
import com.mellarex.app.data.Story
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.data.StoryReaction
import com.mellarex.app.data.TextResp
import com.mellarex.app.data.User
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val DAY = 24 * 3600 * 1000L

fun Server.premium(uid: String): PremiumStatus {
    val u = users[uid]!!
    val active = ms(u.premiumUntil) > System.currentTimeMillis()
    // Subscriptions are sold through Google Play under these product ids; purchases are checked at /api/premium/play.
    return PremiumStatus(active, if (active) u.premiumVia else "", premiumRequired, u.premiumUntil, AdsInfo(watched = adsWatched[uid] ?: 0),
        PlayInfo(true, listOf("premium_month", "premium_year")))
}

/** Translate and the companion are premium features when the server requires premium. */
private fun Server.gate(uid: String) { if (premiumRequired && !premium(uid).active) fail(402, "This is a Premium feature.") }

private fun Server.story(c: Call) = stories[c.a[0]]?.takeIf { ms(it.expiresAt) > System.currentTimeMillis() } ?: fail(404, "That story is gone.")

fun Server.storyRoutes(c: Call): JsonElement? = when {
    c.on("GET /api/stories") -> {
        val me = c.me
        val list = stories.values.filter { s ->
            val o = users[s.owner]
            ms(s.expiresAt) > System.currentTimeMillis() && o != null && me !in o.blocked && (o.id == me || o.privacy.stories != "nobody")
        }.map { s -> if (s.owner == me) s.copy(seen = true) else s.copy(seen = me in s.viewers, viewers = emptyList(), reactions = s.reactions.filter { it.from == me }) }
        out(StoriesResp(list, list.map { it.owner }.distinct().associateWith { pub(it, me) }))
    }
    c.on("POST /api/stories") -> {
        val f = files[c.str("file") ?: fail(400, "A story needs a photo or a video.")] ?: fail(404, "No such file.")
        val now = System.currentTimeMillis()
        val s = Story(newId("st"), c.me, if (f.type.startsWith("video/")) "video" else "image", f.copy(start = c.num("start") ?: 0.0, end = c.num("end") ?: 0.0),
            c.str("caption").orEmpty(), (c.body["music"] as? JsonObject)?.let { J.decodeFromJsonElement<StoryMusic>(it) }, iso(now), iso(now + DAY))
        stories[s.id] = s
        out(s)
    }
    c.on("DELETE /api/stories/*") -> {
        if (story(c).owner != c.me) fail(403, "That isn't your story.")
        stories.remove(c.a[0]); OK
    }
    c.on("POST /api/stories/*/view") -> {
        val s = story(c)
        if (s.owner != c.me && c.me !in s.viewers) stories[s.id] = s.copy(viewers = s.viewers + c.me, views = s.views + 1)
        OK
    }
    c.on("POST /api/stories/*/react") -> {
        val s = story(c)
        val e = c.str("emoji") ?: fail(400, "No emoji.")
        stories[s.id] = s.copy(reactions = s.reactions + StoryReaction(c.me, e, c.num("at") ?: 0.0))
        if (s.owner != c.me) post(c.me, Frame("msg", to = s.owner, kind = "story", text = e), story = s.id)
        OK
    }
    else -> null
}

fun Server.extras(c: Call): JsonElement? = when {
    c.on("POST /api/files") -> out(upload(c))
    c.on("GET /api/calls") -> {
        val me = c.me
        out(calls.values.filter { it.from == me || it.to == me }.reversed().map {
            val peer = if (it.from == me) it.to else it.from
            it.copy(peer = users[peer]?.let { pub(peer, me) }, outgoing = it.from == me)
        })
    }
    // No STUN/TURN server is reachable from here: host candidates on this machine are all there is.
    c.on("GET /api/ice") -> { c.me; buildJsonObject { put("iceServers", JsonArray(emptyList())) } }
    c.on("GET /api/config") -> out(ServerConfig(ai = true, premium = premiumRequired, me = premium(c.me)))
    c.on("POST /api/premium/play") -> { c.me; fail(402, "This purchase couldn't be verified, so Premium wasn't turned on.") }
    c.on("POST /api/premium/ad/start") -> {
        val t = UUID.randomUUID().toString().also { tickets[it] = c.me }
        buildJsonObject { put("ticket", t) }
    }
    c.on("POST /api/premium/ad/done") -> {
        if (tickets.remove(c.str("ticket").orEmpty()) != c.me) fail(400, "That ad ticket isn't valid.")
        val n = (adsWatched[c.me] ?: 0) + 1
        val earned = n >= AdsInfo().needed
        adsWatched[c.me] = if (earned) 0 else n
        if (earned) users[c.me] = users[c.me]!!.copy(premiumUntil = iso(System.currentTimeMillis() + AdsInfo().hours * 3600_000L), premiumVia = "ads")
        out(premium(c.me).copy(earned = earned))
    }
    // No model can be had here: the companion answers with a plain reply made from what it was told.
    c.on("POST /api/companion/reply") -> {
        gate(c.me)
        val said = (c.body["messages"] as? JsonArray)?.lastOrNull { (it as? JsonObject)?.get("role")?.jsonPrimitive?.contentOrNull == "user" }
            ?.let { (it as JsonObject)["content"]?.jsonPrimitive?.contentOrNull }.orEmpty()
        val name = c.str("name").orEmpty().ifBlank { "Your companion" }
        out(TextResp(if (said.isBlank()) "Hi, I'm $name. What's on your mind?" else "$name here. You said: “${said.take(200)}”. Tell me more?"))
    }
    c.on("POST /api/translate") -> {
        gate(c.me)
        val lang = c.str("lang").orEmpty()
        // Nothing is translated here. Each text comes back with the requested code in brackets in
        // front of it, so "hi" with lang "fr" returns "[fr] hi", where a translation service would
        // return the text in that language.
        buildJsonObject { put("texts", JsonArray(c.list("texts").orEmpty().map { JsonPrimitive("[$lang] $it") })) }
    }
    // The app's blueprint screen (its address is the setting Prefs.blueprintUrl): what this server holds now.
    c.on("GET /blueprint.json") -> buildJsonObject {
        put("git", buildJsonObject { put("commit", "-"); put("subject", "Replacement backend") })
        put("layers", JsonArray(listOf("HTTP API" to "/api/…, all state in memory", "Live link" to "/api/ws: ${socks.size} accounts online")
            .map { (n, note) -> buildJsonObject { put("name", n); put("note", note) } }))
        // Each kind of record held, with the fields of its stored form.
        put("models", JsonArray(listOf(Triple("users", users.size, User.serializer()), Triple("groups", groups.size, Group.serializer()),
            Triple("messages", msgs.size, Message.serializer()), Triple("stories", stories.size, Story.serializer()),
            Triple("calls", calls.size, CallLog.serializer()), Triple("reports", reports.size, Report.serializer())).map { (k, n, s) ->
            val d = s.descriptor
            buildJsonObject {
                put("name", "$k: $n")
                put("fields", JsonArray((0 until d.elementsCount).map { i -> buildJsonObject {
                    put("name", d.getElementName(i)); put("type", d.getElementDescriptor(i).serialName.substringAfterLast('.'))
                    put("note", if (d.isElementOptional(i)) "" else "required")
                } }))
            }
        }))
    }
    c.on("GET /api/preview") -> {
        c.me
        val url = c.q["url"].orEmpty()
        val u = runCatching { URI(url) }.getOrNull()?.takeIf { it.host != null } ?: fail(400, "That isn't a web address.")
        val site = u.host.removePrefix("www.")
        val title = u.path.orEmpty().trim('/').substringAfterLast('/').substringBeforeLast('.')
            .let { URLDecoder.decode(it, "UTF-8").replace('-', ' ').replace('_', ' ').trim() }.ifEmpty { site }
        buildJsonObject { put("url", url); put("title", title.replaceFirstChar { it.uppercase() }); put("description", ""); put("image", ""); put("site", site) }
    }
    c.on("POST /api/reports") -> {
        val m = c.str("message")?.let { msgs[it] }
        val target = c.str("user")?.takeIf { it.isNotEmpty() } ?: m?.from ?: fail(400, "Say who you're reporting.")
        val r = Report(newId("r"), c.me, target, m?.id.orEmpty(), m?.text?.take(140).orEmpty(), c.str("reason").orEmpty(), "pending", iso())
        reports[r.id] = r
        OK
    }
    c.on("POST /api/crash") -> {
        crashes += c.str("text").orEmpty()
        System.err.println("crash note from ${c.uid ?: "a signed-out app"}: ${c.str("text").orEmpty().lineSequence().firstOrNull()}")
        OK
    }
    c.on("POST /api/push/fcm") -> { push.getOrPut(c.me) { HashSet() } += (c.str("token") ?: fail(400, "No push token.")); OK }
    c.on("POST /api/push/unsubscribe") -> { push[c.me]?.remove(c.str("endpoint").orEmpty().removePrefix("fcm:")); OK }
    c.on("POST /api/push/test") -> {
        val n = push[c.me]?.size ?: 0
        out(PushCheck(false, n, 0, "This server has no push provider; messages come over the live link."))
    }
    else -> null
}
