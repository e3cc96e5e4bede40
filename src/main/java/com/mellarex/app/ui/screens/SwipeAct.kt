/*
 * Bundles an icon and a label with a callback stored as run.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

class SwipeAct(val icon: ImageVector, val label: String, val run: () -> Unit)
