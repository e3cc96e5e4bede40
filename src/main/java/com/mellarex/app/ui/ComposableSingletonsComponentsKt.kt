/*
 * Holds two shared composable lambdas, one taking a RowScope and one a ColumnScope, whose bodies
 * emit no UI and only open and close a trace section while tracing is active. Each is built once
 * with a fixed key, so every use gets the same instance.
 */
package com.mellarex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

object `ComposableSingletons$ComponentsKt` {
  
  internal val `lambda$231946916`: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(231946916, false) { it: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(231946916, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$ComponentsKt.lambda\$231946916.<anonymous> (Components.kt:373)")
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping still has to close the current group so the slot table stays balanced.
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance 
  }
  
  internal val `lambda$-424511237`: Function3<ColumnScope, Composer, Int, Any?> = composableLambdaInstance(-424511237, false) { content: ColumnScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-424511237, changed, -1, "com.mellarex.app.ui.ComposableSingletons\$ComponentsKt.lambda\$-424511237.<anonymous> (Components.kt:535)")
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance 
  }
}
