/*
 * One ICE server entry; urls stays raw JSON, so a string or array both decode.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class IceServer(val urls: JsonElement,
                     val username: String? = null,
                     val credential: String? = null)
