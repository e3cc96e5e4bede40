/*
 * Serializable payload pairing Report entries with User values keyed by string.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode as empty.
 */
@Serializable data class ReportsResp(val reports: List<Report> = emptyList(), val people: Map<String, User> = emptyMap())
