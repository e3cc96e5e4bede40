/*
 * Suspends while handing the text unchanged to Api.crash and returns its result.
 */
package com.mellarex.app.ui

import com.mellarex.app.data.Api

suspend fun sendCrashReport(text: String) = Api.crash(text)
