/*
 * Builds three groups of settings rows inside a column, each row pairing an icon, label, optional
 * subtitle and a tint from the caller's tone function. The caller owns every state holder.
 * Subtitles read those holders' values while composing, and click handlers mostly push a route
 * onto Nav. Dividers go only between rows, so a group never ends with one. Sign out does not
 * navigate; it only raises a flag that the caller must act on.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.mellarex.app.data.PremiumStatus
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Settings
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SetRow

@Composable
private fun ColumnScope.adminAndBlueprintRows(tone: (Long) -> Color) {
        SetRow(Ic.admin, "Admin panel", subtitle = "Badges, users", onClick = { Nav.push(Route.Admin) }, tone = tone(0xFF16132E))
        Divider()
        SetRow(Ic.map, "Blueprint", subtitle = "How Veep works", onClick = { Nav.push(Route.Blueprint) }, tone = tone(0xFF0B7A5E))
}

@Composable
private fun ColumnScope.accountRows(tone: (Long) -> Color, premiumOn: State<Boolean>, premStatus: State<PremiumStatus>, settingsS: State<Settings>) {
        // The checks run in order, so a disabled premium feature shows "Coming soon" whatever the
        // status says. For example, with premium on, active false and required false, the subtitle
        // is "Free right now".
        SetRow(Ic.crown, "Premium", subtitle = if (!premiumOn.value) "Coming soon" else if (premStatus.value.active) "On" else if (!premStatus.value.required) "Free right now" else "Translation and AI", onClick = { Nav.push(Route.Premium) }, tone = tone(0xFFF29A1B))
        Divider()
        SetRow(Ic.note, "My Notes", onClick = { Nav.openChat(Repo.myId) }, tone = tone(0xFF2F6BFFL))
        Divider()
        // The route is picked at click time, inside the lambda. A companion with a config opens
        // Route.Companion, and one without opens setup.
        SetRow(Ic.sparkle, "My companion", onClick = { Nav.push(if (Repo.companion.value.cfg != null) Route.Companion else Route.CompanionSetup) }, tone = tone(0xFF12A889))
        Divider()
        SetRow(Ic.lock, "Privacy and security", onClick = { Nav.push(Route.Privacy) }, tone = tone(0xFF5C5878))
        Divider()
        // The subtitle follows lockPin in the settings state, so it changes when the settings
        // change.
        SetRow(Ic.fingerprint, "App lock", subtitle = if (settingsS.value.lockPin.isNotEmpty()) "On" else "Off", onClick = { Nav.push(Route.LockSettings) }, tone = tone(0xFF3A3570))
        Divider()
        SetRow(Ic.bell, "Notifications and sounds", onClick = { Nav.push(Route.Notifications) }, tone = tone(0xFFE0559AL))
        Divider()
        SetRow(Ic.phone, "Messages and calls check", subtitle = "When Veep is closed", onClick = { Nav.push(Route.Delivery) }, tone = tone(0xFF0A7D4F))
        Divider()
        SetRow(Ic.data, "Data and language", subtitle = if (Repo.lowData()) "Low-data mode on" else "Low-data mode off", onClick = { Nav.push(Route.DataLang) }, tone = tone(0xFF12A889))
}

@Composable
private fun ColumnScope.helpAndSignOutRows(tone: (Long) -> Color, signOut: MutableState<Boolean>) {
    SetRow(Ic.help, "About Veep", subtitle = "Version 1.0.74", onClick = { Nav.push(Route.About) }, tone = tone(0xFF6B6890))
    Divider()
    SetRow(Ic.refresh, "Check for updates", onClick = { com.mellarex.app.update.Updater.check(true) }, tone = tone(0xFF4C9DFFL))
    Divider()
    // This row has danger styling and no chevron. It only sets the shared signOut flag, and the
    // caller reacts to it.
    SetRow(Ic.logout, "Sign out", danger = true, chevron = false, onClick = { signOut.value = true })
}
