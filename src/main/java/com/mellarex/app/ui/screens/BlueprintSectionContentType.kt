/*
 * Returns null for any item, so every section row shares one content type.
 */
package com.mellarex.app.ui.screens

val BlueprintSectionContentType = { _: Any? -> null }
