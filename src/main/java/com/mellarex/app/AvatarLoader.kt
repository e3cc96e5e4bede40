package com.mellarex.app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.CircleCropTransformation
import com.mellarex.app.data.Api

/** Circular avatar as a Bitmap, via Coil.
    Returns null for a failed load or a non-bitmap result. */
internal suspend fun loadAvatar(fileId: String): Bitmap? {
    val loader = Coil.imageLoader(Notifier.ctx)
    val req = ImageRequest.Builder(Notifier.ctx)
        .data(Api.fileUrl(fileId))
        .size(160)
        .transformations(CircleCropTransformation())
        .allowHardware(false)
        .build()
    val result = loader.execute(req)
    // Error results and drawables that are not BitmapDrawable both end as null here, so callers
    // see one failure value.
    val bmp = (result as? SuccessResult)?.drawable?.let { (it as? BitmapDrawable)?.bitmap }
    return bmp?.let { Notifier.circle(it) }
}
