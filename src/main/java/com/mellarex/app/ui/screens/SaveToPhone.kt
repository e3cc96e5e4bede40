package com.mellarex.app.ui.screens

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Saves the file of [m] into the phone's Downloads: its copy on this phone when there is one, else the server's. */
fun saveToPhone(ctx: Context, m: Message) {
    val f = m.file ?: return
    Repo.scope.launch {
        runCatching {
            val src = File(f.local).takeIf { f.local.isNotEmpty() && it.exists() }
                ?: File(ctx.cacheDir, "save_${f.id}").also { Api.download(Api.fileUrl(f.id), it) }
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, f.name.ifEmpty { f.id })
                    if (f.type.isNotEmpty()) put(MediaStore.Downloads.MIME_TYPE, f.type)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("Couldn’t save.")
                ctx.contentResolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
            }
        }.onSuccess { Repo.toast("Saved to Downloads") }.onFailure { Repo.toast(it.message ?: "Couldn’t save.") }
    }
}
