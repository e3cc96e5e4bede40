package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** ICE server list response. */
@Serializable
data class IceResp(val iceServers: List<IceServer> = emptyList())
