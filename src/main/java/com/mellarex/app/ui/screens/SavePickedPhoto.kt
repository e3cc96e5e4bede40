/*
 * Turns a picked image uri into a file copied to app storage off the main thread, then updates the
 * caller's state.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Media
import com.mellarex.app.data.Repo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePickedPhoto(uri: Uri, photo: MutableState<String?>, look: MutableState<String>) {
    val path =
        withContext(Dispatchers.IO) {
            // An exception at any step, or a null from pick or prepAvatar, yields null. Each
            // success overwrites companion.jpg in filesDir.
            runCatching {
                    Media
                        .pick(Repo.app, uri)
                        ?.let { Media.prepAvatar(it) }
                        ?.copyTo(File(Repo.app.filesDir, "companion.jpg"), overwrite = true)
                        ?.path
                }.getOrNull()
        }
    // On success, photo gets the path before look becomes "photo". On failure, both states stay
    // unchanged and a toast is shown.
    if (path != null) { photo.value = path; look.value = "photo" } else Repo.toast("Couldn’t use that photo.")
}
