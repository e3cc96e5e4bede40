/*
 * Builds a delivery checklist from live device and preference state, where each entry carries a
 * fix lambda run against a Context. checks recomputes everything on every call, and both firstRun
 * and blocked go through it, so their answers match the present state. firstRun marks setupShown
 * first, then requests any missing runtime permissions through Perms.requester, and only
 * afterwards decides whether to push the Delivery route. Whether Google push is ready changes the
 * list itself: the keep-alive rows appear only without it, and whether the battery row is critical
 * depends on it.
 */
package com.mellarex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.mellarex.app.KeepAlive
import com.mellarex.app.Notifier
import com.mellarex.app.Push
import com.mellarex.app.call.CallBubble
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route

/** Checklist of what this phone needs to deliver messages and calls while the app is closed.
 *  Each item reflects the device's current state and offers a tap toward fixing it. */
object Delivery {

    /**
     * fix is an extension on Context, so its body reads packageName and calls startActivity on
     * whatever Context invokes it; ok and critical together feed blocked.
     */
    data class Check(
        val ok: Boolean,
        val title: String,
        val detail: String,
        /** A failing critical check makes [blocked] true. */
        val critical: Boolean,
        /** One tap toward fixing it. */
        val fix: (Context.() -> Unit)?
    )

    /** Runs once: asks for the missing permissions, then opens the checklist if anything still
     *  fails. */
    fun firstRun(c: Context) {
        /**
         * The setupShown check makes every later call return at once.
         */
        if (Repo.prefs.value.setupShown) return
        /**
         * The flag is written before any prompt, so a dismissed prompt or a killed process still
         * leaves firstRun finished for good.
         */
        Repo.prefs.update { it.copy(setupShown = true) }
        val wanted = buildList {
            // Notification permission is only a runtime permission from API 33 on, so older phones
            // never ask for it.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
        }.filterNot { Perms.has(it) }
        /**
         * Kept as a lambda so it can run either at once or as the permission callback, recomputing
         * checks after the grant results are known.
         */
        val after = {
            // Only raise the checklist when something still needs the person.
            if (checks(c).let { it.isNotEmpty() && it.any { !it.ok } }) Nav.push(Route.Delivery)
        }
        val ask = Perms.requester
        /**
         * With nothing left to ask or no requester available, the checklist test runs immediately
         * instead of waiting on a callback.
         */
        if (wanted.isEmpty() || ask == null) after() else ask(wanted.toTypedArray()) { after() }
    }

    /** Opens a settings screen; returns false instead of crashing when it is missing. */
    private fun open(context: Context, intent: Intent): Boolean =
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

    /**
     * Opens this app's own details page through a package: URI; the maker tip row uses it as its
     * fix.
     */
    private fun appSettings(context: Context): Boolean =
        open(context, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ))

    /**
     * Rows come out in a fixed order, but the push, keep-alive, connection and maker rows are
     * added only under the conditions below, so the list length varies.
     */
    fun checks(c: Context): List<Check> = buildList {
        add(Check(
            ok = Notifier.allowed(),
            title = "Notifications are allowed",
            detail = "Without this, nothing can show: no messages, no calls.",
            critical = true,
            fix = { Perms.notifications(); open(this, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)) }
        ))
        // The fix opens the settings of the channel with id calls_v2 for this package.
        add(Check(
            ok = Notifier.callsChannelOn(),
            title = "Calls can ring",
            detail = "The “Incoming calls” notifications must be on and allowed to make sound.",
            critical = true,
            fix = { open(this, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "calls_v2")) }
        ))
        add(Check(
            ok = Notifier.messagesChannelOn(),
            title = "Messages make a sound",
            detail = "The “Messages” notifications must not be silenced, or new messages arrive quietly.",
            critical = false,
            fix = { open(this, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "messages_v2")) }
        ))
        // The fix only acts on API 34 and up; on older versions tapping it does nothing.
        add(Check(
            ok = Notifier.fullScreenAllowed(),
            title = "Calls can fill the screen",
            detail = "So an incoming call shows over the lock screen, like a phone call.",
            critical = false,
            fix = { if (Build.VERSION.SDK_INT >= 34)
                open(this, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName"))) }
        ))

        // Read once so that every row below agrees on the same push state.
        val googlePushWorking = Push.ready()
        // Three outcomes: ready gives a passing row, waiting gives a failing non-critical row, and
        // neither adds no push row at all.
        if (googlePushWorking) {
            add(Check(
                ok = true,
                title = "Push service is on",
                detail = "Google’s push service wakes Veep even when it’s fully closed. " +
                    "Checked ${ago(Repo.prefs.value.pushOkAt)}.",
                critical = false,
                fix = { recheck() }
            ))
        } else if (Push.waiting()) {
            // Shows the last push error, if there is one.
            add(Check(
                ok = false,
                title = "Push service: checking…",
                detail = Repo.prefs.value.pushError.ifBlank {
                    "Waiting for a test message from Google. Meanwhile Veep keeps its own " +
                        "connection, so nothing is missed."
                },
                critical = false,
                fix = { recheck() }
            ))
        }
        // Without working push, delivery depends on Veep's own connection.
        if (!googlePushWorking) add(Check(
            ok = Repo.prefs.value.keepAlive,
            title = "Stay connected is on",
            detail = "Veep keeps its own connection open (with a small, silent notification).",
            critical = true,
            fix = { Repo.prefs.update { it.copy(keepAlive = true) }; KeepAlive.start(this) }
        ))
        // The live-connection row only makes sense when the keepAlive preference is on, so it is
        // skipped otherwise.
        if (!googlePushWorking && Repo.prefs.value.keepAlive) add(Check(
            ok = KeepAlive.connected(),
            title = "Connected right now",
            detail = "The live connection to Veep is up.",
            critical = false,
            fix = { KeepAlive.start(this); Repo.socket.kick() }
        ))
        add(Check(
            ok = KeepAlive.batteryFree(c),
            title = "Battery: unrestricted",
            detail = "Otherwise Android can hold messages and calls back while the phone sleeps.",
            // When Google's push is delivering, this is advice and not a wall. Only a phone that
            // also lacks the push is stopped cold by it.
            critical = !googlePushWorking,
            fix = { KeepAlive.askBattery(this) }
        ))

        // Maker-specific app killers can't be checked from here, so the person marks the tip as
        // done by tapping it.
        val brand = Build.MANUFACTURER.lowercase()
        // The first matching branch wins, matched as substrings of the lowercased manufacturer.
        // For example, "Xiaomi" lowercases to "xiaomi" and hits the first branch, while an
        // unlisted maker yields null and no tip row.
        val maker = when {
            brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") ->
                "On Xiaomi: App info → Autostart ON, and Battery saver → No restrictions."
            brand.contains("samsung") ->
                "On Samsung: App info → Battery → Unrestricted, and make sure Veep isn’t " +
                "in “Sleeping apps” or “Deep sleeping apps”."
            brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") ->
                "On Oppo/Realme/OnePlus: App info → Battery → Allow background activity and Auto launch."
            brand.contains("vivo") || brand.contains("iqoo") ->
                "On Vivo: Settings → Battery → Background power consumption → Veep → Allow."
            brand.contains("huawei") || brand.contains("honor") ->
                "On Huawei/Honor: App launch → Veep → Manage manually, all three switches on."
            else -> null
        }
        // Runtime permissions Veep uses.
        add(Check(
            ok = Perms.has(Manifest.permission.RECORD_AUDIO),
            title = "Microphone",
            detail = "For calls and voice messages.",
            critical = false,
            fix = { Perms.ask(arrayOf(Manifest.permission.RECORD_AUDIO)) {} }
        ))
        add(Check(
            ok = Perms.has(Manifest.permission.CAMERA),
            title = "Camera",
            detail = "For video calls, photos and stories.",
            critical = false,
            fix = { Perms.ask(arrayOf(Manifest.permission.CAMERA)) {} }
        ))
        add(Check(
            ok = CallBubble.allowed(c),
            title = "Call bubble over other apps",
            detail = "Keeps a small call window on screen when you leave Veep during a call.",
            critical = false,
            fix = {
                // The settings page may be missing on some phones.
                runCatching { startActivity(CallBubble.permissionIntent(this)) }
            }
        ))

        // This row's ok is just the makerTipDone flag. Tapping it sets the flag and then opens app
        // details, so the row reads as passing on the next checks call whether or not anything was
        // changed.
        if (maker != null)
            add(Check(
                ok = Repo.prefs.value.makerTipDone,
                title = "Your phone’s own app killer",
                detail = maker,
                critical = false,
                fix = {
                    Repo.prefs.update { it.copy(makerTipDone = true) }
                    appSettings(this)
                }
            ))
    }

    /** True when any critical check fails. */
    fun blocked(c: Context): Boolean = checks(c).any { it.critical && !it.ok }

    /**
     * Only starts a new push registration; the list shows the result the next time checks runs.
     */
    private fun recheck() { Push.register() }

    /**
     * Formats the time since a millisecond timestamp, using whole minutes rounded down.
     */
    private fun ago(at: Long): String {
        val min = (System.currentTimeMillis() - at) / 60_000
        // Worked numbers: 150 minutes gives 150 / 60 = 2, so "2 h ago"; 3000 minutes gives 3000 /
        // 1440 = 2, so "2 days ago". A timestamp in the future gives a negative minute count and
        // falls into "just now".
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            min < 1440 -> "${min / 60} h ago"
            else -> "${min / 1440} days ago"
        }
    }
}
