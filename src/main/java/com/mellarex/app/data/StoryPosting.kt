package com.mellarex.app.data

import com.mellarex.app.Sfx
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts a freshly-picked image or video as the user's story. Photos go
 * through prepPhoto (honouring data saver) and upload as image/jpeg. Videos
 * are trimmed to the chosen start/end (the first 30 seconds when no range was
 * chosen) through Shrink; when that yields a file the range is cleared, since
 * the upload is already trimmed. Otherwise the original file is sent with
 * the range.
 */
internal suspend fun postStoryFile(picked: Picked, start: Double, end: Double,
    caption: String, music: StoryMusic?) {
    try {
        if (picked.kind != "image" && picked.kind != "video") {
            Repo.toast("Stories are photos or videos.")
            return
        }
        Repo.toast("Sharing your story…")
        var start = start
        var end = end
        val (path, contentType) = if (picked.kind == "image") {
            // Photo preparation runs on Dispatchers.Default, off the caller's thread.
            val prepared: File = withContext(Dispatchers.Default) {
                Media.prepPhoto(picked, Repo.lowData()).file
            }
            prepared to "image/jpeg"
        } else {
            val total = Media.videoLength(picked.file)
            // No valid range, including both zero, falls back to the first 30 seconds; a 12-second
            // clip gives 0 to 12.
            if (end <= start) { start = 0.0; end = minOf(total, 30.0) }
            val trimmed = Shrink.video(Repo.app, picked.file, start, end)
            // Zeroed so postStory sends no offsets for a file that is already cut.
            if (trimmed != null) { start = 0.0; end = 0.0 }
            (trimmed ?: picked.file) to "video/mp4"
        }
        val uploaded = Api.upload(path, picked.name, contentType)
        Api.postStory(uploaded.id, caption, start, end, music)
        // Reached only after both the upload and the post succeed.
        Repo.loadStories()
        Sfx.play(Sfx.S.Success, Sfx.H.Rise)
        Repo.toast("Your story is up for 24 hours")
    } catch (e: ApiError) {
        // A 401 signs the user out instead of showing a toast.
        if (e.status == 401) Repo.logout()
        else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
