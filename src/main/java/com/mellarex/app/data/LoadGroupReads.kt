package com.mellarex.app.data

import kotlinx.coroutines.flow.update

/** Fetch a group's read marks and store them under that group, each timestamp converted to millis. */
suspend fun loadGroupReads(group: String) {
    // On failure the stored marks stay; success replaces this group's whole entry.
    runCatching { Api.groupReads(group) }.onSuccess { reads ->
        Repo.groupReads.update { it + (group to reads.mapValues { (_, v) -> ts(v) }) }
    }
}
