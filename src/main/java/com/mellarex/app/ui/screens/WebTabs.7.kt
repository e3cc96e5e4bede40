/*
 * Builds the web settings tab: a profile header whose avatar springs into view, a stats card,
 * grouped setting rows and a sign-out confirmation. WebSettingsTab collects several Repo and
 * Premium state flows, so each new emission recomposes the list, and it draws nothing until
 * Repo.me holds a user. Row taps either push a route on Nav or write preferences through
 * Repo.prefs.update. A local signOut flag gates the Confirm dialog drawn after the list, and
 * lookName turns a stored template key into the name shown on the Appearance row.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Premium
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.p
import com.mellarex.app.ui.tabBarSpace

@Composable
fun ProfileHero(user: User, edit: (() -> Unit)? = null) {
    val p = p
    // The entry animation takes two frames. The first LaunchedEffect sets ready after the first
    // composition. The next recomposition sees ready and sets root, and that restarts the
    // root-keyed effect so it animates scale from 0 to 1. The avatar is therefore drawn at scale 0
    // on the first frame.
    var root by remember { mutableStateOf(false) }
    val scale = remember { Animatable(0f) }
    val ready = remember { mutableStateOf(false) }
    if (ready.value) root = true
    LaunchedEffect(Unit) { ready.value = true }
    // Keyed on root, this effect runs once while root is false and does nothing, then runs again
    // when root flips. A damping ratio of 0.5 lets the scale overshoot past 1 and settle back.
    LaunchedEffect(root) { if (root) scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessLow)) }
    // Padding before clip acts as an outer margin, and padding after background pads inside the
    // card. The click handler and the Edit Profile label below are added only when edit is
    // non-null, and WebSettingsTab calls this without edit.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)
            .clip(RoundedCornerShape(18.dp)).background(p.card).then(if (edit != null) Modifier.clickable { edit() } else Modifier).padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // graphicsLayer scales only the drawing, so the box still takes up 92dp during the
        // animation and the name row below does not move.
        Box(
            Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }.size(92.dp).clip(GradRymd)
                .background(Brush.linearGradient(AVC_GOLD)),
            contentAlignment = Alignment.Center
        ) { Text(initials(user), fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 43.sp, color = Color.White) }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(user.name, fontWeight = FontWeight.Bold, fontSize = 24.sp, color = p.text)
            VerifiedBadge(user.verified)
        }
        if (edit != null) {
            Spacer(Modifier.height(3.dp))
            Text("Edit Profile ›", color = p.accent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
    }
}

@Composable
fun WebSettingsTab() {
    val p = p
    val me by Repo.me.collectAsState()
    val chats by Repo.chats.collectAsState()
    val presens by Repo.presence.collectAsState()
    val log by Repo.callLog.collectAsState()
    val s by Repo.prefs.flow.collectAsState()
    val ai by Premium.ai.collectAsState()
    val premium by Premium.status.collectAsState()
    var signOut by remember { mutableStateOf(false) }
    // The early return comes after every remember and collectAsState call, so those calls run in
    // the same order on each composition, whether or not a user is loaded.
    val user = me ?: return

    // Icon tint for a settings row, from an ARGB value
    val tint = remember { { t: Long -> Color(t) } }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = tabBarSpace())) {
        item { ProfileHero(user) }
        item {
            // A chat counts only if it is not ended and its user differs from the current user's
            // id. With three chats, one ended and one whose user equals user.id, owned has size 1.
            // A chat with no presence entry counts as offline.
            val owned = chats.entries.filter { !it.value.ended && it.value.user != user.id }
            val live = owned.count { presens[it.key]?.online == true }
            Card(null) {
                val stats = listOf(Stat("${owned.size}", "Chats"), Stat("$live", "Online"), Stat("${log.size}", "Calls"))
                Row(Modifier.padding(vertical = 14.dp)) {
                    stats.forEachIndexed { i, k ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(k.value, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, color = p.text)
                            Text(k.label, color = p.muted, fontSize = 12.sp)
                        }
                        // A separator goes after every stat except the last. With three stats, i =
                        // 0 and 1 each get one, giving two separators.
                        if (i < stats.count() - 1) Box(Modifier.height(26.dp).width(0.5.dp).background(p.line))
                    }
                }
            }
        }
        item {
            Card {
                SetRow(Ic.pencil, "Edit profile", tint = tint(0xFF6A4CFFL), action = { Nav.push(Route.EditProfile) })
                Divider()
                SetRow(
                    Ic.moon, "Appearance", sub = "${lookName(s.template)} · ${s.theme.replaceFirstChar { it.uppercase() }}",
                    tint = tint(0xFF8B5CF6L), action = { Nav.push(Route.Appearance) }
                )
                Divider()
                SetRow(
                    Ic.bell, "Message notifications", tint = tint(0xFF7C5CFFL), chevron = false,
                    action = { val n = !s.notify; Repo.prefs.update { it.copy(notify = n) }; if (n) Perms.notifications() },
                    toggle = {
                        Switch(
                            s.notify, { Repo.prefs.update { x -> x.copy(notify = it) } ; if (it) Perms.notifications() },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White, checkedTrackColor = p.accent,
                                uncheckedTrackColor = p.card2, uncheckedBorderColor = p.card2
                            )
                        )
                    }
                )
            }
        }
        // The admin rows are added to the list only for admin users, so other users get no item
        // here at all.
        if (user.admin) {
            item {
                Card(null) {
                    SetRow(Ic.code, "Builder", tint = tint(0xFF9179FFL), action = { Nav.push(Route.Admin(Admin.Dash)) })
                    Divider()
                    SetRow(Ic.phone, "Call reports", tint = tint(0xFF25D366L), action = { Nav.push(Route.Admin(Admin.CallLog)) })
                    Divider()
                    SetRow(Ic.lock, "Live spaces", tint = tint(0xFF30B0C7L), action = { Nav.push(Route.Admin(Admin.LiveSalons)) })
                }
            }
        }
        item {
            Section("AI & Privacy")
            Card(null) {
                SetRow(
                    Ic.handWave, "AI assistant", sub = ai.enabled.text(), tint = tint(0xFFFFC130L),
                    action = { Nav.push(Route.Assistant) }
                )
                Divider()
                // The subtitle reads Sealed when Premium.status is true and Premium otherwise.
                SetRow(
                    Ic.leaf, "2K Porte", sub = if (premium) "Sealed" else "Premium", tint = tint(0xFF40D37EL),
                    action = { Nav.push(Route.Vault) }
                )
                Divider()
                SetRow(
                    Ic.file, "Chat history",
                    action = { Nav.push(Route.RecentActivity) }
                )
                Divider()
                SetRow(
                    Ic.help, "Privacy & about", tint = tint(0xFF7B7BEEL),
                    action = {
                        Nav.push(
                            Route.Help(
                                "Mellarex ${appVersion()}\nThe post, hand to hand — private by design.\n\n" +
                                    "Messages are end-to-end encrypted. The server is blind to what you write."
                            )
                        )
                    }
                )
            }
        }
        item {
            Card(null) {
                SetRow(Ic.logout, "Sign out", color = p.danger, action = { signOut = true })
            }
            // The version footer shares the sign-out item, so it scrolls with that card at the end
            // of the list.
            Text(
                "Mellarex ${appVersion()}", fontSize = 12.sp, color = p.muted,
                modifier = Modifier.fillMaxWidth().padding(20.dp), textAlign = TextAlign.Center
            )
        }
    }

    // The dialog is composed outside the LazyColumn, so it is not one of the scrolling items.
    // Dismiss clears the flag, and confirm hands off to Repo.logout.
    if (signOut) {
        Confirm("Sign out?", "Your chats stay on this phone.", "Sign out", onDismiss = { signOut = false }, onConfirm = { Repo.logout() })
    }
}

/**
 * Any key not matched, including an empty string, falls through to Ember. For example, void maps
 * to Glass and an unlisted key maps to Ember.
 */
fun lookName(t: String) = when (t) { "synth" -> "Pulse"; "void" -> "Glass"; "atlas" -> "Dawn"; else -> "Ember" }
