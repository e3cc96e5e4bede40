/*
 * Draws parts of a chat bubble in Compose: a row under a translated message that offers to show
 * the original, and a row of reaction chips that can open ReactionsSheet. Both functions emit
 * their layout nodes directly through the Composer. Each creates a row node on first composition
 * and reuses it later, then sets its measure policy, composition locals, key hash and modifier.
 * Click handlers and animation state are kept with rememberedValue and rebuilt only when the
 * values they capture change. Taps reach Repo: untranslate from the translation row, react from a
 * chip.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimatableKt
import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.EffectsKt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.SnapshotStateKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerModifierKt
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.ComponentsKt
import com.mellarex.app.ui.EmojiKt
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThemeKt
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the state's current int; a read made during composition subscribes the caller to later
 * changes of that state.
 */
private fun bubbleLambda11(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Builds the "Translated · show original" row. Parameter l is the base color, used at 60% alpha
 * for both the icon and the text, and tapping the text calls Repo.untranslate with the message's
 * id. It must be called inside a composition, because it opens and closes one layout node on the
 * given composer.
 */
private fun bubbleLambda23_1_3_4_0(
    l: Long,
    message: Message,
    scope: AnimatedVisibilityScope,
    composer: Composer,
    i: Int
): Unit {
    // Trace markers are written only while a trace is being recorded, and each start is matched by
    // the traceEventEnd at the end of the function.
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(
            -1341646480, i, -1,
            "com.mellarex.app.ui.screens.Bubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Bubbles.kt:246)"
        )
    }
    val companion = Modifier
    // Mask 13 keeps start, end and bottom at their defaults, so only the 4 dp top padding applies.
    val modifier = PaddingKt.`padding_qDBjuR0$default`(companion, 0.0F, Dp.constructor_impl(4), 0.0F, 0.0F, 13, null)
    val centerVertically = Alignment.Companion.CenterVertically
    val policy: MeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
    val hashCode = java.lang.Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0))
    val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
    val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
    val companion1 = ComposeUiNode.Companion
    val constructor = companion1.Constructor
    // Emitting a node needs an applier; without one, invalidApplier fails before any node is
    // created.
    if (composer.applier == null) {
        ComposablesKt.invalidApplier()
    }
    composer.startReusableNode()
    // On first composition a new row node is created; on recomposition the existing node is reused
    // and the setters below re-apply only the properties that differ.
    if (composer.inserting) {
        composer.createNode(constructor)
    } else {
        composer.useNode()
    }
    val composer1 = Updater.constructor_impl(composer)
    Updater.set_impl(composer1, policy, companion1.SetMeasurePolicy)
    Updater.set_impl(composer1, currentCompositionLocalMap, companion1.SetResolvedCompositionLocals)
    Updater.set_impl(composer1, hashCode, companion1.SetCompositeKeyHash)
    Updater.reconcile_impl(composer1, companion1.ApplyOnDeactivatedNodeAssertion)
    Updater.set_impl(composer1, modifier1, companion1.SetModifier)
    val instance = RowScopeInstance
    val translate = Ic.translate
    // Mask 14 leaves red, green and blue as they are and replaces only alpha, so l at any opacity
    // becomes the same hue at 0.6.
    val l1 = Color.`copy_wmQWz5c$default`(l, 0.6F, 0.0F, 0.0F, 0.0F, 14, null)
    IconKt.Icon_ww6aTOc(translate, null, SizeKt.size_3ABfNKs(companion, Dp.constructor_impl(12)), l1, composer, 432, 0)
    val tiny = T.tiny
    val l2 = Color.`copy_wmQWz5c$default`(l, 0.6F, 0.0F, 0.0F, 0.0F, 14, null)
    // The untranslate lambda is rebuilt only when a different Message instance arrives, so the
    // press modifier keeps the same handler across recompositions of one message.
    val changedInstance = composer.changedInstance(message)
    var o = composer.rememberedValue()
    if (changedInstance || o == Composer.Empty) {
        o = { Repo.untranslate(message.id); Unit }
        composer.updateRememberedValue(o)
    }
    TextKt.Text_Nvy7gAk(
        " Translated \u00b7 show original",
        ComponentsKt.`press$default`(companion, false, 0.0F, false, null, o as () -> Unit, 15, null), l2, null, 0L,
        null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, tiny, composer, 6, 12582912, 131064
    )
    // Closes the row node opened above; everything emitted since startReusableNode becomes its
    // content.
    composer.endNode()
    if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
    }
    return Unit
}

/**
 * Shows a message's reactions as chips and highlights the ones whose user list holds Repo.myId. A
 * chip can open ReactionsSheet or call Repo.react. alignEnd mirrors the side padding, and previous
 * is looked up per emoji to tell AnimatedEmoji whether that emoji is new. The restart group lets
 * Compose skip this function or rerun it alone.
 */
private fun Reactions(message: Message, alignEnd: Boolean, previous: Map<String, List<String>>, composer: Composer, i: Int) {
    var i1 = i
    val composer1 = composer.startRestartGroup(-2049108990)
    // Each parameter has a bit slot in i. When the caller left a slot at 0, the composer compares
    // the value itself and stores 4/32/256 for changed or 2/16/128 for unchanged.
    if ((i and 6) == 0) {
        i1 = (if (composer1.changedInstance(message)) 4 else 2) or i
    }
    if ((i and 0x30) == 0) {
        i1 = i1 or (if (composer1.changed(alignEnd)) 32 else 16)
    }
    if ((i and 0x180) == 0) {
        i1 = i1 or (if (composer1.changedInstance(previous)) 256 else 128)
    }
    // The mask 0x93 covers the three unchanged bits plus the force bit. For example, an unchanged
    // message, alignEnd and previous give 2+16+128 = 146, so the body is skipped unless bit 0
    // forces it.
    if (composer1.shouldExecute((i1 and 0x93) != 146, i1 and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2049108990, i1, -1, "com.mellarex.app.ui.screens.Reactions (Bubbles.kt:394)")
        }
        val p: Palette = ThemeKt.getP(composer1, 0)
        var o = composer1.rememberedValue()
        val companion = Composer.Empty
        if (o == companion) {
            // The sheet flag is created false once and kept for this call site; a chip's callback
            // sets it true and the sheet's dismiss callback sets it false.
            o = SnapshotStateKt.`mutableStateOf$default`(false, null, 2, null)
            composer1.updateRememberedValue(o)
        }
        val state = o as MutableState<Boolean>
        if (reactionsLambda1(state)) {
            // Separate replace-group keys for the shown and hidden branches keep ReactionsSheet's
            // slots apart from the empty case; the shared endReplaceGroup closes whichever group
            // was opened.
            composer1.startReplaceGroup(-2098712825)
            var o1 = composer1.rememberedValue()
            // The dismiss lambda only captures the remembered state, so it is created once and
            // never rebuilt.
            if (o1 == companion) {
                val state1 = state
                o1 = { reactionsLambda2(state1, false); Unit }
                composer1.updateRememberedValue(o1)
            }
            ReactionsSheet(message, o1 as () -> Unit, composer1, (i1 and 0xe) or 0x30)
        } else {
            composer1.startReplaceGroup(-661190816)
        }
        composer1.endReplaceGroup()
        val companion1 = Modifier
        val f = 3f
        val constructor_impl = Dp.constructor_impl(f)
        // Mask 8 defaults only the bottom padding. With alignEnd true the padding is start 0, top
        // 3, end 4; with false it is start 4, top 3, end 0.
        val modifier = PaddingKt.`padding_qDBjuR0$default`(
            companion1, Dp.constructor_impl(if (alignEnd) 0f else 4f),
            constructor_impl, Dp.constructor_impl(if (alignEnd) 4f else 0f), 0.0F, 8, null
        )
        // Chips sit 4 dp apart and align to the top of the row.
        val policy: MeasurePolicy = RowKt.rowMeasurePolicy(
            Arrangement.spacedBy_0680j_4(Dp.constructor_impl(4)),
            Alignment.Companion.Top, composer1, 6
        )
        val hashCode = java.lang.Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer1, 0))
        val currentCompositionLocalMap: CompositionLocalMap = composer1.currentCompositionLocalMap
        val modifier1 = ComposedModifierKt.materializeModifier(composer1, modifier)
        val companion2 = ComposeUiNode.Companion
        val constructor = companion2.Constructor
        if (composer1.applier == null) {
            ComposablesKt.invalidApplier()
        }
        composer1.startReusableNode()
        if (composer1.inserting) {
            composer1.createNode(constructor)
        } else {
            composer1.useNode()
        }
        val composer2 = Updater.constructor_impl(composer1)
        Updater.set_impl(composer2, policy, companion2.SetMeasurePolicy)
        Updater.set_impl(composer2, currentCompositionLocalMap, companion2.SetResolvedCompositionLocals)
        Updater.set_impl(composer2, hashCode, companion2.SetCompositeKeyHash)
        Updater.reconcile_impl(composer2, companion2.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl(composer2, modifier1, companion2.SetModifier)
        val instance = RowScopeInstance
        // The chip loop runs inside one replace group, so the number of chips can change between
        // compositions. sortedWith is stable, so reactions with equal counts keep the map's
        // iteration order.
        composer1.startReplaceGroup(1899034873)
        // Reactions with the most users come first
        val iterator = message.reactions.entries.sortedWith(
            Comparator { o, o1 -> compareValues(o1.value.size, o.value.size) }
        ).iterator()
        while (true) {
            if (iterator.hasNext()) {
                val entry = iterator.next()
                val key: String = entry.key
                val value: List<String> = entry.value
                // A chip counts as the user's own when Repo.myId is in its list; that flag picks
                // the accent background and border below.
                val contains = value.contains(Repo.myId)
                val changed = composer1.changed(value.size)
                var o1 = composer1.rememberedValue()
                // The Animatable is keyed on the count. When the list grows from 2 to 3 users, a
                // fresh one starts at 0.6, and the LaunchedEffect keyed on the same count animates
                // it to 1.0 with Motion.pop(). On first display the count is also new, so every
                // chip starts at 0.6.
                if (changed || o1 == Composer.Empty) {
                    o1 = AnimatableKt.`Animatable$default`(0.6F, 0.0F, 2, null)
                    composer1.updateRememberedValue(o1)
                }
                val animatable = o1 as Animatable<Float, *>
                val integer: Int = value.size
                val changedInstance = composer1.changedInstance(animatable)
                var o2 = composer1.rememberedValue()
                if (changedInstance || o2 == Composer.Empty) {
                    // Pop the chip back to full size whenever its count changes
                    val effect: suspend CoroutineScope.() -> Unit = {
                        animatable.animateTo(1.0f, Motion.pop())
                    }
                    o2 = effect
                    composer1.updateRememberedValue(o2)
                }
                // A change of count cancels the running effect, including any animation still in
                // progress, and starts a new one on the newly remembered Animatable.
                EffectsKt.LaunchedEffect(integer, o2 as suspend CoroutineScope.() -> Unit, composer1, 0)
                val companion3 = Modifier
                val changedInstance1 = composer1.changedInstance(animatable)
                var o3 = composer1.rememberedValue()
                if (changedInstance1 || o3 == Composer.Empty) {
                    // The layer block receives the Animatable through reactionsLambda4_1_2_0 and
                    // is rebuilt only when a new Animatable is remembered.
                    o3 = { given0: GraphicsLayerScope -> reactionsLambda4_1_2_0(animatable, given0) }
                    composer1.updateRememberedValue(o3)
                }
                // The modifier order matters: the layer comes first, then the pill clip, then the
                // background and the 1 dp border, so all of them follow the layer. The user's own
                // reaction gets an accent fill at 0.18 and an accent border at 0.5; any other gets
                // the card fill and a bg border.
                val modifier2 = BorderKt.border_xT4_qwU(
                    BackgroundKt.`background_bw27NRU$default`(
                        ClipKt.clip(
                            GraphicsLayerModifierKt.graphicsLayer(companion3, o3 as (GraphicsLayerScope) -> Unit),
                            RoundedCornerShapeKt.RoundedCornerShape(50)
                        ),
                        if (contains) Color.`copy_wmQWz5c$default`(p.accent_0d7_KjU, 0.18F, 0.0F, 0.0F, 0.0F, 14, null)
                        else p.card_0d7_KjU,
                        null, 2, null
                    ),
                    Dp.constructor_impl(1),
                    if (contains) Color.`copy_wmQWz5c$default`(p.accent_0d7_KjU, 0.5F, 0.0F, 0.0F, 0.0F, 14, null)
                    else p.bg_0d7_KjU,
                    RoundedCornerShapeKt.RoundedCornerShape(50)
                )
                var o4 = composer1.rememberedValue()
                val companion4 = Composer.Empty
                // Opening the sheet needs only the remembered flag, so one lambda is kept without
                // keys and shared by all chips.
                if (o4 == companion4) {
                    val state1 = state
                    o4 = { reactionsLambda2(state1, true); Unit }
                    composer1.updateRememberedValue(o4)
                }
                val function = o4 as () -> Unit
                // Remembered values are matched by position, so this lambda is rebuilt when either
                // the message instance or the emoji at this position changes. After a reorder, a
                // chip never reacts with the previous chip's key.
                val z1 = composer1.changedInstance(message) or composer1.changed(key)
                var o5 = composer1.rememberedValue()
                if (z1 || o5 == companion4) {
                    o5 = { Repo.react(message, key); Unit }
                    composer1.updateRememberedValue(o5)
                }
                // press receives the sheet opener and the react call as separate handlers, with
                // 0.85 and true as its other arguments. The 8 dp horizontal and 3 dp vertical
                // padding come after press, so they sit inside the pressed area.
                val modifier3 = PaddingKt.padding_VpY3zN4(
                    ComponentsKt.`press$default`(modifier2, false, 0.85F, true, function, o5 as () -> Unit, 1, null),
                    Dp.constructor_impl(8), Dp.constructor_impl(f)
                )
                val centerVertically = Alignment.Companion.CenterVertically
                val policy1: MeasurePolicy = RowKt.rowMeasurePolicy(
                    Arrangement.Start, centerVertically, composer1, 48
                )
                val hashCode1 = java.lang.Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer1, 0))
                val currentCompositionLocalMap1: CompositionLocalMap = composer1.currentCompositionLocalMap
                val modifier4 = ComposedModifierKt.materializeModifier(composer1, modifier3)
                val companion5 = ComposeUiNode.Companion
                val constructor1 = companion5.Constructor
                if (composer1.applier == null) {
                    ComposablesKt.invalidApplier()
                }
                composer1.startReusableNode()
                if (composer1.inserting) {
                    composer1.createNode(constructor1)
                } else {
                    composer1.useNode()
                }
                val composer3 = Updater.constructor_impl(composer1)
                Updater.set_impl(composer3, policy1, companion5.SetMeasurePolicy)
                Updater.set_impl(composer3, currentCompositionLocalMap1, companion5.SetResolvedCompositionLocals)
                Updater.set_impl(composer3, hashCode1, companion5.SetCompositeKeyHash)
                Updater.reconcile_impl(composer3, companion5.ApplyOnDeactivatedNodeAssertion)
                Updater.set_impl(composer3, modifier4, companion5.SetModifier)
                val instance1 = RowScopeInstance
                // The emoji is drawn at 20 dp with the current count; the last flag is true when
                // previous has no entry for this key.
                EmojiKt.AnimatedEmoji_RfXq3Jk(
                    key, Dp.constructor_impl(20), null, false, value.size,
                    previous[key] == null, composer1, 48, 12
                )
                // The count text appears only when more than one user reacted: 3 users yield " 3",
                // and a single reaction shows the emoji alone.
                if (value.size > 1) {
                    composer1.startReplaceGroup(2146185417)
                    val s = " " + value.size
                    val tiny = T.tiny
                    TextKt.Text_Nvy7gAk(
                        s, null, p.text_0d7_KjU, null, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, tiny, composer1, 0, 12582912, 131066
                    )
                } else {
                    composer1.startReplaceGroup(2119459325)
                }
                composer1.endReplaceGroup()
                // Closes this chip's row node before the loop moves on to the next entry.
                composer1.endNode()
                continue
            }
            // Reached once the iterator is empty: closes the chip group and then the outer row, in
            // the reverse order of opening.
            composer1.endReplaceGroup()
            composer1.endNode()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
            break
        }
    } else {
        // When the body is skipped, the composer keeps the previous output of this whole group.
        composer1.skipToGroupEnd()
    }
    // When endRestartGroup returns a scope, that scope reruns Reactions through reactionsLambda5
    // with the original i, so later recomposition can restart this function alone.
    val scope: ScopeUpdateScope? = composer1.endRestartGroup()
    if (scope != null) {
        scope.updateScope { given0, given1 ->
            reactionsLambda5(message, alignEnd, previous, i, given0 as Composer, given1 as Int)
        }
    }
}
