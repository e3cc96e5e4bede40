/*
 * Returns null for any item, so every file row shares one content type.
 */
package com.mellarex.app.ui.screens

val BlueprintFileContentType = { _: Any? -> null }
