/*
 * Serializable wrapper around one code string, which is empty when the key is absent.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable data class CodeResp(val code: String = "")
