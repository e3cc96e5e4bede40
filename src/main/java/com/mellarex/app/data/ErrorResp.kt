/*
 * Serializable wrapper for one error string, which is empty when the field is absent.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResp(val error: String = "")
