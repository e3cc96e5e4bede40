package com.mellarex.app.data

import android.net.Uri

/** Writes a backup made with [password] to [out] and returns the count that makeBackup reports. */
internal suspend fun writeBackup(password: String, out: Uri): Int {
    // Throws if Repo.me is null, and then nothing is written.
    val (bytes, count) = Repo.local.makeBackup(Repo.me.value!!, Repo.users.value, password, nowIso())
    Repo.app.contentResolver.openOutputStream(out)!!.use { it.write(bytes) }
    return count
}
