package com.mellarex.app.ui.screens

import android.net.Uri
import com.mellarex.app.data.Media
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo

/** Picks the photo or video behind [uri]. */
suspend fun pickMedia(uri: Uri): Picked? = Media.pick(Repo.app, uri)
