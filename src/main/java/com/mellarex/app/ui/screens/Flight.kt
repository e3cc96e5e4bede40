package com.mellarex.app.ui.screens

import kotlin.random.Random

/**
 * One emoji in flight. [from] may be null.
 */
class Flight(val emoji: String, val from: String?) {
    // Random value picked once per instance.
    val seed = Random.nextFloat()
}
