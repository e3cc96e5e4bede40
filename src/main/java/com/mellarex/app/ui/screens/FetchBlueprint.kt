package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.json
import kotlin.io.use
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

/** Loads the blueprint JSON from the server and parses it as an object. */
internal suspend fun fetchBlueprint(): JsonObject {
    // execute() runs synchronously on the calling thread; the call is not suspended.
    val resp = Api.http.newCall(Request.Builder().url(Repo.prefs.blueprintUrl ?: "https://web.app.example/blueprint.json").build()).execute()
    // use closes the response even if parsing throws; a null body or non-object JSON throws.
    return resp.use {
        check(it.isSuccessful) { "Blueprint request failed" }
        json.parseToJsonElement(it.body!!.string()).jsonObject
    }
}
