/*
 * Returns null for any item, so every method row shares one content type.
 */
package com.mellarex.app.ui.screens

val BlueprintMethodContentType = { _: Any? -> null }
