package com.mellarex.app.call

import kotlinx.coroutines.delay

/**
 * After 60 seconds, only a call still Incoming is rejected and marked missed.
 */
internal suspend fun Calls.rejectUnansweredCall() { delay(60_000); if (state.value?.phase == Phase.Incoming) { send("reject"); finish("Missed call") } }
