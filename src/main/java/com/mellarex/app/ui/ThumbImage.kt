package com.mellarex.app.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/** The inline preview a file carries (FileRef.thumb: a small base64 image), drawn cropped; nothing when it doesn't decode. */
@Composable
fun ThumbImage(thumb: String, modifier: Modifier = Modifier) {
    val img = remember(thumb) {
        runCatching {
            val b = Base64.decode(thumb.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
        }.getOrNull()
    } ?: return
    Image(img, null, modifier, contentScale = ContentScale.Crop)
}
