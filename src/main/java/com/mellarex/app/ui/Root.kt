package com.mellarex.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.mellarex.app.MainActivity
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.screens.AddMembersScreen
import com.mellarex.app.ui.screens.AppearanceScreen
import com.mellarex.app.ui.screens.BlockedScreen
import com.mellarex.app.ui.screens.CallScreen
import com.mellarex.app.ui.screens.CallsTab
import com.mellarex.app.ui.screens.ChatScreen
import com.mellarex.app.ui.screens.ContactsTab
import com.mellarex.app.ui.screens.DataScreen
import com.mellarex.app.ui.screens.EditProfileScreen
import com.mellarex.app.ui.screens.GroupInfoScreen
import com.mellarex.app.ui.screens.JoinScreen
import com.mellarex.app.ui.screens.NewGroupScreen
import com.mellarex.app.ui.screens.NotificationsScreen
import com.mellarex.app.ui.screens.PrivacyScreen
import com.mellarex.app.ui.screens.ProfileScreen
import com.mellarex.app.ui.screens.SettingsTab
import com.mellarex.app.ui.screens.SharedDocScreen
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** App root: backdrop, auth or main navigation, overlays, calls, app lock and dialogs. */
@Composable
fun Root() {
    val t = p
    val prefs by Repo.prefs.flow.collectAsState()
    SecureWhile(prefs.blockShots) // blocks screenshots while the setting is on
    val me by Repo.me.collectAsState()
    // Once signed in, run the delivery first-run step.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    LaunchedEffect(me?.id) {
        if (me != null) {
            // Keyed on the user id, so it runs again for a different account. Signing out cancels
            // the pending delay.
            kotlinx.coroutines.delay(900)
            com.mellarex.app.ui.screens.Delivery.firstRun(ctx)
        }
    }
    // Crash recovery: the previous run's crash report, if any → show it and send it.
    var crash by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val f = File(Repo.app.filesDir, "last_crash.txt")
        if (!f.exists()) return@LaunchedEffect
        val text = runCatching { f.readText() }.getOrNull()
        // The file is deleted whether or not the read succeeded, so a report is shown at most
        // once.
        f.delete()
        if (text.isNullOrBlank()) return@LaunchedEffect
        // Set before sending, so the dialog does not wait on the network. A failed send is
        // ignored.
        crash = text
        runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { sendCrashReport(text) } }
    }
    crash?.let { report ->
        Confirm(
            title = "Veep closed unexpectedly", body = "A report was sent. Copy it to share.",
            action = "Copy report", danger = false, onDismiss = { crash = null },
        ) {
            val cm = Repo.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("Veep crash report", report))
            Repo.toast("Report copied")
        }
    }
    // Blur source: the backdrop behind the whole app.
    val appGlass = remember { HazeState() }
    Box(Modifier.fillMaxSize().background(t.bg).trackTaps(), contentAlignment = Alignment.TopStart) {
        Crossfade(targetState = t.waylines, animationSpec = tween(420), label = "backdrop") { waylines ->
            if (waylines) Waylines(t.accent, Modifier.hazeSource(appGlass))
            else Box(Modifier.fillMaxSize().hazeSource(appGlass)) { WebBackdrop() }
        }
        val groundGlass = remember { HazeState() }   // blur source: app content
        // Nav layers, overlays and calls are the source for groundGlass.
        Box(Modifier.fillMaxSize().hazeSource(groundGlass)) {
            AnimatedContent(
                targetState = me == null,
                transitionSpec = { fadeIn(Motion.enter(380)) + slideInVertically(Motion.enter(420)) { it / 18 } togetherWith fadeOut(Motion.exit(220)) },
                label = "auth",
            ) { signedOut ->
                if (signedOut) com.mellarex.app.ui.screens.AuthScreen()
                else CompositionLocalProvider(localBackdrop provides appGlass) { Main() }
            }
            Overlays()
            CallLayer()
        }
        // App lock: above everything (incl. call + overlays) while locked and signed in.
        AnimatedVisibility(
            visible = Lock.locked.value && me != null,
            enter = fadeIn(tween(150)),
            // Fade plus a slight scale-up reveals the app underneath.
            exit = fadeOut(Motion.exit(260)) + scaleOut(Motion.exit(300), targetScale = 1.06f),
        ) { com.mellarex.app.ui.screens.LockScreen() }
        // Incoming share: a chat picker over the app.
        MainActivity.shared.value?.let { payload ->
            if (me != null) com.mellarex.app.ui.screens.ShareSheet(payload) { MainActivity.shared.value = null }
        }
        com.mellarex.app.ui.screens.UpdateDialog()
        PanelHost(groundGlass)
        // Toasts blur the ground glass.
        CompositionLocalProvider(localGlass provides groundGlass) { Toasts() }
    }
}

/**
 * Push/pop stack of layers above the tabs. A pushed screen slides in from the right while
 * the one below shifts left and dims; a pop reverses it. Predictive back drives the top
 * layer's position and springs it back if the gesture is cancelled.
 */
@Composable
private fun Main() {
    val holder = rememberSaveableStateHolder()   // per-route saved state
    val layers = remember { mutableStateListOf<Layer>() }
    val scope = rememberCoroutineScope()
    val prefs by Repo.prefs.flow.collectAsState()
    val animations = prefs.animations
    var first by remember { mutableStateOf(true) }

    // The copy is the effect key. Lists compare by contents, so the sync reruns whenever the
    // stack's contents change.
    val stackNow = Nav.stack.toList()
    LaunchedEffect(stackNow) {
        val active = layers.filter { !it.leaving }
        var n = 0
        // Finds the common prefix of the settled layers and the stack, compared by route key. With
        // layers [A, B, C] and stack [A, B, D], n = 2, so C is dropped and D is pushed.
        while (n < active.size && n < stackNow.size && active[n].route.key == stackNow[n].key) n++
        val dropped = active.drop(n)
        val pushed = stackNow.drop(n)
        // On the first sync a restored stack appears in place without sliding in.
        val snap = first || !animations   // no animation on the first sync or when turned off
        first = false
        if (pushed.isNotEmpty()) {
            // Covered layers are marked leaving before the new layer is added, and are handed to
            // the enter animation.
            dropped.forEach { it.leaving = true }
            pushed.forEach { r ->
                // Reuse a still-leaving layer for the same route so two layers never share
                // one saved-state key.
                val layer = layers.firstOrNull { it.leaving && it.route.key == r.key }
                    ?.also { layers.remove(it); it.leaving = false } ?: Layer(r)
                // Appending keeps the list in stack order, bottom first; a reused layer is moved
                // to the end.
                layers.add(layer)
                scope.launch { animateEnter(snap, layer, dropped, layers) }
            }
        } else if (dropped.isNotEmpty()) {
            // Pop: only the top animates out; the rest are removed at once.
            val top = dropped.last()
            dropped.forEach { it.leaving = true }
            // Popping several routes at once removes the middle ones at once, so only one layer
            // ever slides out.
            dropped.dropLast(1).forEach { layers.remove(it) }
            scope.launch { animateExit(snap, top, layers) }
        }
    }

    // Predictive back / system back over the stack.
    PredictiveBackHandler(enabled = Nav.stack.isNotEmpty() && Nav.overlay.value == null) { progress ->
        val top = layers.lastOrNull { !it.leaving }
        try {
            // Gesture progress drives the position directly: at 0.3 the layer sits 30% of its
            // width to the right. Normal completion of the flow means the gesture was committed.
            progress.collect { ev -> top?.pos?.snapTo(ev.progress) }
            Nav.pop()
        } catch (e: CancellationException) {
            // Gesture cancelled: spring the layer back into place.
            if (top != null)
                // Launched in the outer scope because the handler's own coroutine is already
                // cancelled here and could not run the animation.
                scope.launch { top.pos.animateTo(0f, Motion.screen()) }
        }
    }
    // System back on a tab other than the first, with no screens stacked.
    BackHandler(enabled = Nav.stack.isEmpty() && Nav.tab.value != 0 && Nav.overlay.value == null) {
        Nav.pop()
    }

    // Index of the topmost layer settled in place; layers below it are not composed
    // and the base layer is hidden.
    val visibleFrom by remember {
        // Gives -1 when no layer is settled, and then every layer is composed and the tabs stay
        // visible. derivedStateOf means recomposition happens only when the index changes, not on
        // every animation frame.
        derivedStateOf { layers.indexOfLast { it.pos.value == 0f && !it.leaving } }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The tabs are covered by the first stacked layer, so they shift left and dim as it slides
        // in.
        StackLayer(cover = layers.firstOrNull(), hidden = visibleFrom >= 0, content = { com.mellarex.app.ui.screens.Tabs() })
        layers.forEachIndexed { i, layer ->
            if (i >= visibleFrom) {
                // The topmost layer has no covering layer (null), so it never shifts or dims.
                val covering = layers.getOrNull(i + 1)
                // Keying by route keeps each screen's composition when layers below it are
                // removed.
                key(layer.route.key) {
                    // Every stacked layer passes stacked = true, not only the last one.
                    StackLayer(cover = covering, layer = layer, stacked = true) {
                        // Screen state is saved under the route key.
                        holder.SaveableStateProvider(layer.route.key) { RouteContent(layer.route) }
                    }
                }
            }
        }
    }
}

/**
 * A navigation layer. [layer] is this layer: it slides with its own 0→1 position.
 * [cover] is the layer above it: while [cover] slides in, this layer shifts left
 * and dims. [hidden] makes the layer invisible. [stacked] marks a stacked screen: it
 * gets a background, blocks touches to what lies below, draws its own backdrop as
 * blur source and an opaque band behind the status bar.
 */
@Composable
private fun StackLayer(cover: Layer?, layer: Layer? = null, hidden: Boolean = false, stacked: Boolean = false, content: @Composable () -> Unit) {
    val t = p
    val shadowBrush = remember {
        Brush.horizontalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)))
    }
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer {
                // Reading positions inside graphicsLayer updates only the layer on each frame,
                // without recomposition.
                val c = cover?.let { 1f - it.pos.value } ?: 0f
                // With width 1000, own pos 0.5 and cover pos 0.6 (c = 0.4): 500 − 1000 × 0.25 ×
                // 0.4 = 400 px to the right.
                translationX = size.width * (layer?.pos?.value ?: 0f) - size.width * 0.25f * c
                alpha = if (hidden) 0f else 1f
            }
            .drawWithContent {
                val c = layer?.pos?.value ?: 0f
                // The shadow is drawn only mid-slide. Its alpha is 1 − pos, so at pos 0.25 it is
                // 0.75.
                if (c > 0f && c < 1f) {
                    val shadow = 18.dp.toPx()
                    // Edge shadow just left of the sliding layer.
                    translate(left = -shadow) {
                        drawRect(
                            brush = shadowBrush,
                            size = Size(shadow, size.height),
                            alpha = 1f - c,
                        )
                    }
                }
                drawContent()
                // Dim while a layer above slides over this one.
                val dim = cover?.let { 1f - it.pos.value } ?: 0f
                // Reaches at most 22% black, once the covering layer is fully in place.
                if (dim > 0f) drawRect(Color.Black, alpha = dim * 0.22f)
            }
            .then(if (stacked) Modifier
                .background(if (t.waylines) t.bg else Color.Transparent)
                .blockTouches()                      // touches don't reach the layers below
            else Modifier)
            // A leaving layer swallows pointer input while it slides out.
            .then(if (layer?.leaving == true) Modifier.pointerInput(Unit) {
                awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
            } else Modifier)
    ) {
        val glass = remember { HazeState() }
        if (stacked) Box(Modifier.fillMaxSize().hazeSource(glass)) {
            // The layer's own backdrop, used as its blur source.
            if (t.waylines) Waylines(t.accent) else WebBackdrop()
        }
        // Stacked screens blur their own backdrop. The tabs keep the appGlass provided by Root.
        if (stacked) CompositionLocalProvider(localBackdrop provides glass) { content() } else content()
        // Opaque gradient behind the status bar.
        if (stacked) Box(
            Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(
                Brush.verticalGradient(listOf(t.solidBg, t.solidBg.copy(alpha = 0.85f)))
            )
        )
    }
}

/** Screen for a route. */
@Composable
private fun RouteContent(route: Route) {
    when (route) {
        is Route.Chat -> ChatScreen(route.id)
        is Route.Profile -> ProfileScreen(route.id)
        is Route.GroupInfo -> GroupInfoScreen(route.id)
        Route.NewGroup -> NewGroupScreen()
        is Route.AddMembers -> AddMembersScreen(route.group)
        Route.EditProfile -> EditProfileScreen()
        Route.Appearance -> AppearanceScreen()
        Route.Privacy -> PrivacyScreen()
        Route.Notifications -> NotificationsScreen()
        Route.DataLang -> DataScreen()
        Route.LockSettings -> com.mellarex.app.ui.screens.LockSettingsScreen()
        Route.Blocked -> BlockedScreen()
        Route.Admin -> com.mellarex.app.ui.screens.AdminScreen()
        Route.CompanionSetup -> com.mellarex.app.ui.screens.CompanionSetupScreen()
        Route.Companion -> com.mellarex.app.ui.screens.CompanionScreen()
        is Route.Join -> JoinScreen(route.code)
        Route.About -> com.mellarex.app.ui.screens.AboutScreen()
        Route.Premium -> com.mellarex.app.ui.screens.PremiumScreen()
        Route.Delivery -> com.mellarex.app.ui.screens.DeliveryScreen()
        Route.Blueprint -> com.mellarex.app.ui.screens.BlueprintScreen()
        is Route.Verify -> com.mellarex.app.ui.screens.VerifyScreen(route.peer)
        is Route.SharedDoc -> SharedDocScreen(route.id, route.chat)
        Route.Hub -> SettingsTab(showBack = true)
        Route.Contacts -> ContactsTab(onBack = { Nav.pop() })
        Route.Calls -> CallsTab(onBack = { Nav.pop() })
    }
}

@Composable
private fun Overlays() {
    val ov = Nav.overlay.value
    BackHandler(enabled = ov != null) { Nav.overlay.value = null }
    AnimatedContent(
        targetState = ov,
        transitionSpec = { fadeIn(Motion.enter(260)) togetherWith fadeOut(Motion.exit(200)) },
        label = "overlay",
        contentKey = { it?.javaClass?.name ?: "none" },
    ) { o ->
        when (o) {
            is Overlay.Stories -> com.mellarex.app.ui.screens.StoryViewer(o.owners, o.start, o.story)
            is Overlay.MediaView -> com.mellarex.app.ui.screens.MediaViewer(o.chat, o.messageId)
            is Overlay.Edit -> com.mellarex.app.ui.screens.Editor(o.uri, o.target)
            is Overlay.RemoteMedia -> com.mellarex.app.ui.screens.RemoteMediaScreen(o.loadBytes, o.name)
            is Overlay.Chats -> com.mellarex.app.ui.screens.ChatsOverlay()
            is Overlay.NewChat -> com.mellarex.app.ui.screens.NewChatSheet(o.replyTo)
            is Overlay.Custom -> o.content()
            null -> Unit
        }
    }
}

/** Slide-up layer for a live or minimized call (one-to-one or group). */
@Composable
private fun CallLayer() {
    val c by Calls.state.collectAsState()
    val g by GroupCalls.state.collectAsState()
    val groupOpen = g != null && !g!!.minimized
    // && binds tighter than ||, so this is (one-to-one open) or (group open).
    val open = c != null && !c!!.mini || groupOpen
    BackHandler(enabled = open) {
        if (c != null) Calls.minimize(true)
        else GroupCalls.minimize(true)
    }
    AnimatedVisibility(
        visible = open,
        enter = slideInVertically(Motion.screen()) { it } + fadeIn(Motion.enter(200)),
        exit = slideOutVertically(Motion.screen()) { it } + fadeOut(Motion.exit(260)),
    ) { if (c != null) CallScreen() else if (g != null) com.mellarex.app.ui.screens.GroupCallScreen() }
    // Minimized call pill floats over any screen.
    val mini = (c != null && c!!.mini) || (g != null && g!!.minimized)
    AnimatedVisibility(
        visible = mini,
        enter = scaleIn(Motion.pop(), initialScale = 0.6f) + fadeIn(Motion.enter(200)),
        exit = scaleOut(Motion.exit(180), targetScale = 0.6f) + fadeOut(Motion.exit(180)),
    ) { com.mellarex.app.ui.screens.MiniCall() }
}

/** Swallows all pointer input so nothing underneath receives it. */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
}

/** Notes every touch on the app without consuming it. */
private fun Modifier.trackTaps(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees each event before any child does. Nothing is consumed, so
            // children still get every touch.
            awaitPointerEvent(PointerEventPass.Initial)
            Lock.touch()
        }
    }
}
