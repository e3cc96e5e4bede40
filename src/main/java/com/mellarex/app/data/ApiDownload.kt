package com.mellarex.app.data

import java.io.File
import okhttp3.Request

/** Streams the file [id] to [dest]. */
internal suspend fun apiDownload(id: String, dest: File): File {
    val call = Api.http.newCall(Request.Builder().url(Api.fileUrl(id)).build())
    call.execute().use { resp ->
        if (!resp.isSuccessful) throw ApiError("Couldn’t download the file.")
        // Runs only after the status check, so a failed response never creates or truncates dest.
        dest.parentFile?.mkdirs()
        dest.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
    }
    return dest
}
