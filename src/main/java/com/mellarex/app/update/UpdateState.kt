/*
 * Every state except None carries the Release it concerns; Downloading also holds a Float
 * progress, and Failed also holds a message.
 */
package com.mellarex.app.update

/**
 * State of an app update.
 */
sealed class UpdateState {
    /**
     * The only state with no release attached.
     */
    data object None : UpdateState()
    data class Ready(val r: Release) : UpdateState()
    data class Downloading(val r: Release, val progress: Float) : UpdateState()
    data class NeedsPermission(val r: Release) : UpdateState()
    data class Installing(val r: Release) : UpdateState()
    data class Failed(val r: Release, val message: String) : UpdateState()
}
