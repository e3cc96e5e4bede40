/*
 * Bundles a tab label with two image vectors, icon and on.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabDef(val label: String, val icon: ImageVector, val on: ImageVector)
