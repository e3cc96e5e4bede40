/*
 * Two Compose views report whether messages and calls can reach this phone while the app is
 * closed. DeliveryBanner asks Delivery.blocked on a two-second tick and shows a tappable red strip
 * that opens Route.Delivery, unless no user is loaded or the user dismissed it until a time stored
 * in Repo.prefs. DeliveryScreen re-reads Delivery.checks on a 1.5-second tick, turns the critical
 * checks into one verdict, and lists every check with an optional fix button. A test card follows,
 * then a note that shows only while Push.enabled is false.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.Push
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.BtnKind
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// ---- Delivery status --------------------------------------------------------

@Composable
fun DeliveryBanner() {
    val p = p
    val ctx = LocalContext.current
    // The counter exists only to invalidate the remember below, because Delivery.blocked reads
    // system state that Compose cannot observe; the LaunchedEffect keyed on Unit starts the loop
    // once and cancels it when the banner leaves composition.
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(2000); tick++ } }
    val settings by Repo.prefs.flow.collectAsState()
    // The && short-circuits, so Delivery.blocked runs only when Repo.me.value is non-null; with no
    // value the banner stays hidden.
    val blocked = remember(tick) { Repo.me.value != null && Delivery.blocked(ctx) }
    // Reading tick recomposes this scope every two seconds, so an expired dismissal is noticed
    // within about that long even if prefs do not change.
    val hidden = System.currentTimeMillis() <= settings.deliveryHiddenUntil
    // The banner needs both a blocked result and no active dismissal; the enter and exit
    // animations run as either condition flips.
    AnimatedVisibility(blocked && !hidden, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
        // Closing the banner hides it for the next 24 hours.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(p.danger.copy(alpha = 0.09f)).press(scale = 0.97f) { Nav.push(Route.Delivery) }.padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), Arrangement.Start, Alignment.CenterVertically) {
            Icon(Ic.bellOff, null, Modifier.size(16.dp), tint = p.danger)
            Spacer(Modifier.width(8.dp))
            Text("Notifications may not arrive", Modifier.weight(1f), color = p.text, maxLines = 1, style = T.small)
            Text("Fix", Modifier.padding(horizontal = 8.dp), color = p.danger, style = T.small.copy(fontWeight = FontWeight(800)))
            // 86,400,000 ms is 24 × 60 × 60 × 1000; dismissing at time T keeps the banner hidden
            // while the current time is at or before T + 86,400,000.
            IconBtn(Ic.close, { Repo.prefs.update { it.copy(deliveryHiddenUntil = System.currentTimeMillis() + 86_400_000L) } }, tint = p.muted, bg = Color.Transparent, contentDescription = "Hide for today", size = 30.dp)
        }
    }
}

@Composable
fun DeliveryScreen() {
    val p = p
    val ctx = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    // Polling at 1.5 s lets a setting changed outside the app show up here within about that
    // interval.
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(1500); tick++ } }
    val checks = remember(tick) { Delivery.checks(ctx) }
    // Only critical checks decide the verdict, so failed non-critical checks never turn it red;
    // with no critical checks at all, all() on the empty list returns true and the screen reports
    // all set.
    val allGood = checks.filter { it.critical }.all { it.ok }

    Screen {
        TopBar("Messages and calls")
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 30.dp)) {
            // Verdict banner
            Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(if (allGood) p.ok.copy(alpha = 0.14f) else p.danger.copy(alpha = 0.12f)).padding(18.dp)) {
                Text(if (allGood) "You’re all set ✅" else "Fix the red items", color = p.text, style = T.h3)
                Text(if (allGood) "Messages and calls reach this phone even when Veep is closed." else "Each one can stop messages and calls from reaching you when Veep is closed.", color = p.muted, style = T.small)
            }

            SectionLabel("Checks")
            Card {
                checks.forEachIndexed { i, c ->
                    if (i > 0) Divider()
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The badge colour is green when a check passes, red when a critical check
                        // fails and orange when a non-critical one fails; the icon is a tick only
                        // for passing checks.
                        Box(
                            Modifier.size(30.dp).clip(CircleShape).background(if (c.ok) p.ok else if (c.critical) p.danger else Color(0xFFF29A1B)),
                            contentAlignment = Alignment.Center,
                        ) { Icon(if (c.ok) Ic.check else Ic.alert, null, Modifier.size(17.dp), tint = Color.White) }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(c.title, color = p.text, style = T.bodyB)
                            Text(c.detail, color = p.muted, style = T.small)
                        }
                        // A fix button appears only for a failed check that supplies a fix, which
                        // receives the current context.
                        if (!c.ok && c.fix != null) Btn("Fix", { c.fix.invoke(ctx) })
                    }
                }
            }

            SectionLabel("Try it")
            Card(content = DeliverySingletons.deliveryTestLambda)
            // This note shows only while Push.enabled is false.
            if (!Push.enabled) {
                Text(
                    "For guaranteed delivery on every phone, the app owner can switch on Google’s push service (Firebase). Then none of the battery steps are needed.",
                    color = p.faint, style = T.small, modifier = Modifier.padding(22.dp),
                )
            }
        }
    }
}
