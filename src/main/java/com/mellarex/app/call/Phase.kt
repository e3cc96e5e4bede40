/*
 * Phases of a one-to-one call; Calls holds Ended 1.6s, then clears.
 */
package com.mellarex.app.call

enum class Phase { Outgoing, Incoming, Connecting, Active, Ended }
