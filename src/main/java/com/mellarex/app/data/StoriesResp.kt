/*
 * Reply holding a story list and a string-keyed map of users, each empty when absent from the
 * input.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoriesResp(val stories: List<Story> = emptyList(), val people: Map<String, User> = emptyMap())
