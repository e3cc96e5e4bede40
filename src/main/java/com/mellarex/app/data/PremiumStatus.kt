/*
 * Serializable premium-status snapshot in which every field has a default, so a freshly built
 * instance is inactive with empty strings.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PremiumStatus(
    val active: Boolean = false,
    val via: String = "",
    val required: Boolean = false,
    val until: String = "",
    val ads: AdsInfo = AdsInfo(),
    val play: PlayInfo = PlayInfo(),
    val earned: Boolean = false,
)
