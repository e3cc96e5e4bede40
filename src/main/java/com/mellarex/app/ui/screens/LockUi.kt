/*
 * Builds the app lock settings screen and the full-screen lock, both around the shared PinPad
 * composable. The settings screen follows the stored preferences and shows PinPad in setup mode
 * when no PIN is stored or a change is requested. Otherwise it shows LockOptions, which reports
 * back through a single boolean callback. LockScreen starts the system fingerprint sheet once when
 * first shown and gives PinPad an onPin callback that returns true, false or a message string,
 * which PinPad turns into success, "Wrong PIN" or a custom error. A fingerprint match sets
 * Lock.locked to false from the prompt callback.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.mellarex.app.Sfx
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.Lock
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.launch

/**
 * App lock settings: with no PIN, the pad in set mode (asked twice) turns the lock on; with one, the
 * PIN can be changed or removed, and the delay and fingerprint unlock chosen.
 */
@Composable
fun LockSettingsScreen() {
    // Collected as state, so the branch below is re-chosen whenever the preferences flow emits a
    // new lockPin.
    val s by Repo.prefs.flow.collectAsState()
    // While true, the pad shows even though a PIN exists, which is how "Change PIN" works; the
    // back arrow clears it first instead of leaving the screen.
    var setting by remember { mutableStateOf(false) }
    var off by remember { mutableStateOf(false) }
    Screen {
        TopBar("App lock", onBack = { if (setting) setting = false else Nav.pop() })
        // Example: with lockPin empty the pad asks "Choose a 4-digit PIN"; with a PIN stored and
        // setting false, the options show instead.
        if (s.lockPin.isEmpty() || setting) {
            Spacer(Modifier.weight(1f))
            // Because setup is true, this callback runs only after two matching entries, so
            // Lock.set receives a confirmed PIN.
            PinPad(if (setting) "Enter a new PIN" else "Choose a 4-digit PIN", setup = true) { pin ->
                Lock.set(pin)
                setting = false
                Repo.toast("App lock is on")
            }
            Spacer(Modifier.height(30.dp))
        } else LockOptions(s) { if (it) off = true else setting = true }
    }
    // The dialog shows while off is true; onDismiss clears the flag.
    if (off) Confirm("Turn off app lock?", "Veep will open without the PIN.", "Turn off", onDismiss = { off = false }) {
        Lock.set(null)
    }
}

/** The options of a set lock; [onChange] false asks for a new PIN, true to turn the lock off. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun LockOptions(s: com.mellarex.app.data.Settings, onChange: (Boolean) -> Unit) {
    Card(Modifier.padding(top = 8.dp)) {
        SetRow(Ic.lock, "Change PIN", onClick = { onChange(false) })
        Divider()
        // BiometricPrompt exists only from API 28, so the switch is hidden below that, matching
        // the guard in unlockWithBiometric.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SwitchRow(Ic.fingerprint, "Unlock with fingerprint", null, s.lockBio) { on -> Repo.prefs.update { it.copy(lockBio = on) } }
            Divider()
        }
        SetRow(Ic.trash, "Turn off app lock", danger = true, chevron = false, onClick = { onChange(true) })
    }
    SectionLabel("Lock after")
    Card {
        androidx.compose.foundation.layout.FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Delays are in seconds. A chip is selected when its value equals lockAfter, so a
            // stored value other than these four leaves no chip selected.
            listOf(0 to "At once", 60 to "1 min", 300 to "5 min", 3600 to "1 hour").forEach { (secs, label) ->
                Chip(label, s.lockAfter == secs) { Repo.prefs.update { it.copy(lockAfter = secs) } }
            }
        }
    }
}

/** Full-screen lock: the user's avatar, a title and the PIN pad. */
@Composable
fun LockScreen() {
    SecureWhile()
    val p = p
    val context = LocalContext.current

    // On 9.0+, try the fingerprint automatically the first time the lock shows.
    LaunchedEffect(Unit) { unlockWithBiometric(context) }

    Column(
        Modifier.fillMaxSize().background(p.bg)
            .statusBarsPadding().navigationBarsPadding()
            .press(scale = 1f, onClick = {}),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(60.dp))
        val me = Repo.me.value
        UserAvatar(me, size = 76.dp)
        Spacer(Modifier.height(14.dp))
        Text("Veep is locked", color = p.text, style = T.h2)
        Spacer(Modifier.weight(1f))
        PinPad(
            "Enter your PIN",
            onBio = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Repo.prefs.value.lockBio) {
                { unlockWithBiometric(context) }
            } else null,
            onPin = { pin ->
                // A string is shown as the message; true = unlocked, false = wrong PIN.
                Lock.waitText() ?: if (Lock.check(pin)) true else (Lock.waitText() ?: false)
            },
        )
        Spacer(Modifier.height(30.dp))
    }
}

// Show the system fingerprint sheet and unlock on a match. Any failure is
// swallowed — the PIN pad underneath still works.
@Suppress("DEPRECATION")
private fun unlockWithBiometric(context: android.content.Context) {
    // Repeats the screen's own checks, so the automatic call from LaunchedEffect returns at once
    // on older systems or with fingerprint unlock turned off.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !Repo.prefs.value.lockBio) return
    runCatching {
        BiometricPrompt.Builder(context)
            .setTitle("Unlock Veep")
            .setNegativeButton("Use PIN", ContextCompat.getMainExecutor(context)) { _, _ -> }
            .build()
            .authenticate(
                CancellationSignal(), ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The callback runs on the main executor, so this state write happens on
                        // the main thread.
                        Lock.locked.value = false
                        Sfx.play(Sfx.S.Unlock, Sfx.H.Click)
                    }
                },
            )
    }
}

/**
 * A numeric keypad for creating or entering a 4-digit PIN. In setup mode the PIN
 * is asked twice and [onPin] is called once both entries match. Otherwise [onPin]
 * validates the PIN: false shows "Wrong PIN", a string is shown as the message,
 * and in both cases the dots shake and the entry clears.
 */
@Composable
fun PinPad(
    prompt: String,
    setup: Boolean = false,
    onBio: (() -> Unit)? = null,
    onPin: (String) -> Any?,
) {
    val p = p
    // entry holds the typed digits, first holds the first setup entry until it is confirmed, and
    // message starts as prompt; since remember has no key, a later change to prompt does not reset
    // the message.
    var entry by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf(prompt) }
    // The offset is in dp-like units; the dots row multiplies it by density to get pixels.
    val shake = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // A wrong entry shakes the dots and shows the message, then clears for the next try.
    fun wrong(text: String) {
        message = text
        scope.launch {
            // Five 50 ms steps, about 250 ms in all, with shrinking swings that end at 0 so the
            // dots settle back in place.
            listOf(18f, -14f, 10f, -6f, 0f).forEach { v -> shake.animateTo(v, tween(50)) }
        }
        // The entry clears at once while the shake keeps running in its coroutine.
        entry = ""
    }
    fun done(pin: String) {
        if (setup) {
            val f = first
            when {
                // Setup trace: "1234" is stored as first and the pad asks again; "1234" again
                // calls onPin; "1235" instead clears first, so the next try starts over from the
                // first entry.
                f == null -> { first = pin; entry = ""; message = "Enter it again" }
                f == pin -> onPin(pin)
                else -> { first = null; wrong("PINs didn’t match. Try again") }
            }
        } else {
            // Any result other than false or a String, such as true or null, counts as success and
            // needs nothing more from the pad.
            val result = onPin(pin)
            if (result == false) {
                wrong("Wrong PIN")
            } else if (result is String) {
                wrong(result)
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = p.muted, style = T.body)
        Spacer(Modifier.height(16.dp))

        // Four dots — fill as digits are entered.
        Row(
            Modifier.graphicsLayer { translationX = shake.value * density },
            horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top,
        ) {
            // Dot i is filled when i < entry.length; for example, entry "12" fills dots 0 and 1.
            repeat(4) { i ->
                val on = i < entry.length
                val scale by animateFloatAsState(if (on) 1.2f else 1f, Motion.pop(), label = "pin$i")
                Box(
                    Modifier.size(16.dp).graphicsLayer { scaleX = scale; scaleY = scale }
                        .clip(CircleShape).background(if (on) p.accent else p.card2),
                )
            }
        }
        Spacer(Modifier.height(24.dp))

        // Twelve keys make four rows of three; an empty string is a blank slot with no icon or
        // text.
        val keys = listOf(
            "1", "2", "3", "4", "5", "6", "7", "8", "9",
            if (onBio != null) "bio" else "", "0", "del",
        )
        keys.chunked(3).forEach { row ->
            Row(Modifier.padding(vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    Box(
                        Modifier.size(74.dp).clip(CircleShape).background(if (key.length == 1) p.card else p.bg)
                            .border(0.dp, p.bg, CircleShape)
                            .press(key.isNotEmpty(), 0.86f, true, onClick = {
                                when (key) {
                                    "del" -> entry = entry.dropLast(1)
                                    "bio" -> onBio?.invoke()
                                    else -> if (entry.length < 4) {
                                        entry += key
                                        // Outside setup the entry clears after done even on
                                        // success; in setup, a confirmed PIN leaves all four dots
                                        // filled.
                                        if (entry.length == 4) { done(entry); if (!setup) entry = "" }
                                    }
                                }
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        when (key) {
                            "del" -> Icon(Ic.backspace, contentDescription = "Delete", Modifier.size(26.dp), tint = p.text)
                            "bio" -> Icon(Ic.fingerprint, contentDescription = "Fingerprint", Modifier.size(28.dp), tint = p.accent)
                            else -> Text(key, color = p.text, style = T.h2.copy(fontSize = 28.sp))
                        }
                    }
                }
            }
        }
    }
}
