/*
 * Draws a circular companion avatar for a role as a bundled portrait, the role's icon on a
 * hue-colored disc, or a user photo. The look comes from an explicit argument, else from the saved
 * companion config in Repo.companion, collected as Compose state so the avatar redraws when that
 * config changes. A small accent badge with a sparkle glyph overlaps the lower-right edge.
 */
package com.mellarex.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellarex.app.R
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.p

/**
 * Unknown ids fall back to the friend portrait instead of failing.
 */
private fun portrait(id: String): Int = when (id) {
    "friend" -> R.drawable.companion_friend
    "teacher" -> R.drawable.companion_teacher
    "coach" -> R.drawable.companion_coach
    "partner" -> R.drawable.companion_partner
    else -> R.drawable.companion_friend
}

/**
 * Companion avatar. Look = art (a bundled portrait), icon (the role's glyph on a
 * hue disc), or photo (the user's own, decoded from a local file — used only if one is set).
 */
/**
 * @param look override the saved look; when null it follows the
 * saved config (photo → saved photo, icon → glyph disc, else → bundled art).
 */
@Composable
fun CompanionAvatar(roleId: String, size: Dp, look: String? = null) {
    val cfgState = Repo.companion.collectAsState()
    val role = companionRole(roleId)
    val cfg = cfgState.value.cfg
    // Saved look and photo apply only when the saved config belongs to this role; with a saved
    // role of "coach", a "friend" avatar gets null here and shows art.
    val saved = if (cfg?.role == roleId) cfg?.look else null
    val effectiveLook = look ?: saved ?: "art"

    val photo = if (cfg?.role == roleId) cfg?.photo else null
    // Keyed on the path, so the file is decoded once per path rather than on every recomposition;
    // decodeFile gives null if the file can't be decoded.
    val bmp = remember(photo) {
        if (photo.isNullOrEmpty()) null else BitmapFactory.decodeFile(photo)?.asImageBitmap()
    }

    Box(Modifier.size(size)) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(hueColor(role.hue, p.dark)),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // A photo look without a decoded bitmap falls through to the bundled art, not the
                // icon.
                effectiveLook == "photo" && bmp != null -> Image(
                    bitmap = bmp, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                effectiveLook == "icon" -> Icon(
                    role.icon, null, Modifier.size(size * 0.46f), tint = Color.White,
                )
                else -> Image(
                    painterResource(portrait(role.id)), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
        }
        // A 48dp avatar gets a badge of about 15.4dp, nudged 2dp outward.
        Box(
            Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(size * 0.32f)
                .clip(CircleShape).background(p.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Ic.sparkle, null, Modifier.size(size * 0.2f), tint = p.accentInk)
        }
    }
}
