/*
 * Uploads an avatar file as JPEG and passes the returned id to onFile; a 401 logs out, and other
 * errors show a toast.
 */
package com.mellarex.app.data

import java.io.File

suspend fun uploadAvatarFileGuard(file: File, onFile: suspend (String) -> Unit) {
    try {
        val ref = Api.upload(file, "avatar.jpg", "image/jpeg")
        onFile(ref.id)
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
