package com.mellarex.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.mellarex.app.data.Api
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Repo
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Downloads the file into the cache (unless it is already there) and offers it to
 * installed apps via FileProvider; shows a toast if that fails. Clears [busy] when done.
 */
internal suspend fun openFileContent(ctx: Context, ref: FileRef, busy: MutableState<Boolean>) {
    try {
        // Characters other than letters, digits, _, . and - become _, so "a b.pdf" becomes
        // "a_b.pdf"; the id prefix keeps same-named files apart.
        val dest = File(ctx.cacheDir, "shared/" + ref.id + "_" + ref.name.replace(Regex("[^A-Za-z0-9_.-]"), "_"))
        if (!dest.exists()) Api.download(Api.fileUrl(ref.id), dest)
        val uri = FileProvider.getUriForFile(ctx, "com.mellarex.app.files", dest)
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, ref.type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(view, ref.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ActivityNotFoundException) {
        Repo.toast("No app on this phone opens this file.")
    } catch (e: Exception) {
        Repo.toast("Couldn’t open this file.")
    } finally {
        // Runs on failure too.
        busy.value = false
    }
}
