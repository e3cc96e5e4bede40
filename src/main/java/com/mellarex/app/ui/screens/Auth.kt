/*
 * Renders one form that switches in place between sign-in and sign-up, then sends the credentials
 * through Repo on a coroutine. Local state holds the field text, a busy flag and an error message.
 * submit reads the current mode to choose between register and login. On failure it sets the error
 * text and shakes the form sideways. The submit button and the password field's Done action use
 * the same validity check: username of at least 3 characters, non-empty password and, in sign-up
 * mode, a non-blank name.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.AppLogo
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.launch

@Composable
fun AuthScreen() {
    SecureWhile(false)
    val pa = p
    // Chooses which Repo call submit makes, which texts are shown and whether the name field is
    // visible.
    var signUp by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Cleared in the finally block, so it resets after both success and failure.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val shake = remember { Animatable(0f) }
    // Moves from -4 to 4 and back, taking 2200 ms each way, and is used as a vertical offset in dp
    // for the logo.
    val logoFloat by rememberInfiniteTransition(label = "logo")
        .animateFloat(-4f, 4f, infiniteRepeatable(tween(2200),
            RepeatMode.Reverse), label = "f")
    // Starts false and becomes true once the first composition's effect runs, so the form column
    // is hidden on the first frame and then shown.
    var on by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { on = true }

    fun submit() {
        // The early return stops a second request from starting while one is still running, for
        // example when Done is pressed while the button shows busy.
        if (busy) return
        error = null; busy = true
        scope.launch {
            try {
                // Perms.notifications runs only if register or login returns without throwing.
                if (signUp) Repo.register(username, name, password)
                else Repo.login(username, password)
                Perms.notifications()
            } catch (e: Exception) {
                // A null or blank exception message falls back to the generic text.
                error = e.message?.ifBlank { null } ?: "Something went wrong. Try again."
                // Each target is animated in turn over 55 ms, so the six steps take about 330 ms.
                // The swings shrink and end at 0, which puts the form back in place.
                for (t in listOf(14f, -12f, 9f, -6f, 3f, 0f)) shake.animateTo(t, tween(55))
            } finally { busy = false }
        }
    }

    // imePadding together with verticalScroll keeps the fields reachable while the keyboard is
    // open.
    Column(
        Modifier.fillMaxSize().background(pa.bg)
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(40.dp))
        AppLogo(76.dp, Modifier.offset(y = logoFloat.dp))
        Spacer(Modifier.height(26.dp))
        // When signUp flips, the new title block fades in over 220 ms while the old one fades out
        // over 120 ms.
        AnimatedContent(signUp, transitionSpec = {
            fadeIn(tween(220)) togetherWith fadeOut(tween(120))
        }, label = "t") { up ->
            Column {
                Text(if (up) "Create your account" else "Welcome to Veep",
                    color = pa.text, style = T.title)
                Spacer(Modifier.height(6.dp))
                Text(if (up) "Pick a name and a username friends can find you by."
                    else "Talk freely. Stay close. Sign in to continue.",
                    color = pa.muted, style = T.body)
            }
        }
        Spacer(Modifier.height(28.dp))
        // The shake value is multiplied by density, so a step of 14 moves the form 14 dp.
        Column(Modifier.graphicsLayer { translationX = shake.value * density
            alpha = if (on) 1f else 0f },
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AnimatedVisibility(signUp,
                enter = expandVertically(Motion.snappy()) + fadeIn(),
                exit = shrinkVertically(Motion.snappy()) + fadeOut()) {
                Field(name, { name = it }, "Your name", Modifier.fillMaxWidth(),
                    leadingIcon = Ic.user)
            }
            // Each edit is lowercased, stripped of every character except letters, digits and
            // underscores, and cut to 24 characters, so "Mary.Jo 1" becomes "maryjo1".
            Field(username,
                { username = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '_' }.take(24) },
                "Username", Modifier.fillMaxWidth(), leadingIcon = Ic.contacts)
            // onDone repeats the enabled condition of the submit button, so both must be changed
            // together.
            Field(password, { password = it }, "Password", Modifier.fillMaxWidth(),
                leadingIcon = Ic.lock, secure = true, keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done, onDone = {
                    if (username.length >= 3 && password.isNotEmpty()
                        && (!signUp || name.isNotBlank())) submit()
                })
        }
        // While the banner collapses, error is already null, so the text shows an empty string.
        AnimatedVisibility(error != null,
            enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 14.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(pa.danger.copy(alpha = 0.10f)).padding(14.dp)) {
                Icon(Ic.alert, null, Modifier.size(18.dp), tint = pa.danger)
                Spacer(Modifier.size(10.dp))
                Text(error ?: "", color = pa.danger, style = T.small)
            }
        }
        Spacer(Modifier.height(22.dp))
        Btn(if (signUp) "Create account" else "Sign in", { submit() }, Modifier.fillMaxWidth(),
            busy = busy, enabled = username.length >= 3 && password.isNotEmpty()
                && (!signUp || name.isNotBlank()))
        Spacer(Modifier.height(18.dp))
        // Switching mode clears any error but keeps the typed field values.
        Text(if (signUp) "Already have an account? Sign in" else "New here? Create an account",
            Modifier.align(Alignment.CenterHorizontally)
                .press { signUp = !signUp; error = null }.padding(10.dp),
            color = pa.accent, style = T.bodyB)
        // This hint is only displayed; the local check requires just a non-empty password.
        if (signUp) Text("Passwords need at least 8 characters.",
            Modifier.align(Alignment.CenterHorizontally), color = pa.faint, style = T.small)
    }
}
