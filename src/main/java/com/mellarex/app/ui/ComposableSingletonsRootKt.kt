/*
 * Caches five composable lambdas that each hand off to one screen: Home, Main, MiniCall,
 * LockScreen, or a viewer picked by the current Overlay. Each is created once with a fixed key and
 * shared, and each wraps its call in an optional trace section. The two lambdas that take no scope
 * may skip when their changed flags allow it. The overlay, MiniCall and LockScreen lambdas have no
 * skip check and run their call every time they are invoked.
 */
package com.mellarex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mellarex.app.ui.screens.Editor
import com.mellarex.app.ui.screens.Home
import com.mellarex.app.ui.screens.LockScreen
import com.mellarex.app.ui.screens.MiniCall
import com.mellarex.app.ui.screens.MediaViewer
import com.mellarex.app.ui.screens.StoryViewer

object `ComposableSingletons$RootKt` {
  
  internal val `lambda$361398146`: Function2<Composer, Int, Any?> = composableLambdaInstance(361398146, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(361398146, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$RootKt.lambda\$361398146.<anonymous> (Root.kt:221)")
      }
      Home(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance 
  }
  
  internal val `lambda$-1026183135`: Function4<AnimatedContentScope, Overlay?, Composer, Int, Any?> = composableLambdaInstance(-1026183135, false) { it: AnimatedContentScope, ov: Overlay?, composer: Composer, changed: Int ->
    if (isTraceInProgress()) {
      traceEventStart(-1026183135, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$RootKt.lambda\$-1026183135.<anonymous> (Root.kt:319)")
    }
    // Each branch opens its own replace group with a distinct key, so moving from one overlay kind
    // to another replaces the old content instead of reusing its slots.
    when (ov) {
        is Overlay.Stories -> {
          composer.startReplaceGroup(1680487371)
          StoryViewer(ov.owners, ov.start, ov.story, composer, 0, 0)
          composer.endReplaceGroup()
        }
        is Overlay.MediaView -> {
          composer.startReplaceGroup(1680489891)
          MediaViewer(ov.chat, ov.messageId, composer, 0)
          composer.endReplaceGroup()
        }
        is Overlay.Edit -> {
          composer.startReplaceGroup(1680495130)
          Editor(ov.uri, ov.target, composer, 0)
          composer.endReplaceGroup()
        }
        // A null overlay still opens and closes an empty group, keeping the group structure in
        // step with the other branches.
        null -> {
          composer.startReplaceGroup(555786399)
          composer.endReplaceGroup()
        }
        else -> {
          // Any Overlay subtype not listed closes its group before throwing
          // NoWhenBranchMatchedException, so the error is raised during composition.
          composer.startReplaceGroup(1680486204)
          composer.endReplaceGroup()
          throw NoWhenBranchMatchedException()
        }
    } 
    if (isTraceInProgress()) {
      traceEventEnd()
    }
    return@composableLambdaInstance 
  }
  
  internal val `lambda$1543576015`: Function3<AnimatedVisibilityScope, Composer, Int, Any?> = composableLambdaInstance(1543576015, false) { it: AnimatedVisibilityScope, composer: Composer, changed: Int ->
    if (isTraceInProgress()) {
      traceEventStart(1543576015, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$RootKt.lambda\$1543576015.<anonymous> (Root.kt:338)")
    }
    MiniCall(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
    return@composableLambdaInstance 
  }
  
  internal val `lambda$-1711145568`: Function2<Composer, Int, Any?> = composableLambdaInstance(-1711145568, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1711145568, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$RootKt.lambda\$-1711145568.<anonymous> (Root.kt:130)")
      }
      Main(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance 
  }
  
  internal val `lambda$1962978445`: Function3<AnimatedVisibilityScope, Composer, Int, Any?> = composableLambdaInstance(1962978445, false) { it: AnimatedVisibilityScope, composer: Composer, changed: Int ->
    if (isTraceInProgress()) {
      traceEventStart(1962978445, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$RootKt.lambda\$1962978445.<anonymous> (Root.kt:136)")
    }
    LockScreen(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
    return@composableLambdaInstance 
  }
}
