package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Local user preferences. */
@Serializable
data class Settings(
    val theme: String = "system",
    val accent: String = "violet",
    val textScale: Float = 1f,
    val layout: String = "board",
    val template: String = "prism",
    val pattern: String = "moving",
    val callsSeenAt: Long = 0L,
    val later: Map<String, Long> = emptyMap(),
    val lowData: Boolean? = null,
    val callRelay: Boolean? = null,
    /** Language id; "" when none is chosen. */
    val lang: String = "",

    /* Notifications. */
    val notify: Boolean = true,
    val keepAlive: Boolean = true,
    /** Push has been confirmed working. */
    val pushReady: Boolean = false,
    val pushOkAt: Long = 0L,
    val pushError: String = "",
    /** We've already asked about battery optimisation. */
    val askedBattery: Boolean = false,
    /** The maker tip has been seen. */
    val makerTipDone: Boolean = false,
    /** The setup screen has been shown once. */
    val setupShown: Boolean = false,
    /** We've asked about bubbles once. */
    val bubbleAsked: Boolean = false,

    /** The delivery-trouble notice stays hidden until this time. */
    val deliveryHiddenUntil: Long = 0L,

    val sounds: Boolean = true,
    val vibrate: Boolean = true,

    /** Block screenshots. */
    val blockShots: Boolean = false,
    /** App lock PIN; empty when unset. */
    val lockPin: String = "",
    val lockBio: Boolean = false,
    /** Delay before the app locks. */
    val lockAfter: Int = 0,
    /** Return sends the message. */
    val enterSends: Boolean = false,

    /** Whether animations are enabled. */
    val animations: Boolean = true,

    /** Enabled launcher icon. */
    val icon: String = "route_violet",

    /** Chat keys the user marked secret. */
    val secret: List<String> = emptyList(),

    /** Chat keys set to translate incoming messages automatically. */
    val autoTr: List<String> = emptyList(),

    /** Phones this account has muted. */
    val muted: List<String> = emptyList(),

    /** Recently used emoji. */
    val recentEmoji: List<String> = emptyList(),

    /* Data usage accounting, per month. */
    val dataDown: Long = 0L,
    val dataSaved: Long = 0L,
    val dataMonth: String = "",
)
