/*
 * Provides fixed lambdas for call-screen animation containers: a status line for an
 * AnimatedContent and a screen-share banner for an AnimatedVisibility. Because they are object
 * fields, each container gets the same instance on every recomposition. Tapping the banner calls
 * Calls.stopScreenShare().
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.Calls
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press

/** Lambdas passed to composables. */
object ComposableSingletonsCallUi {
    /**
     * The String is the target state passed in by AnimatedContent, so each new status replaces the
     * previous text through that container's transition.
     */
    @JvmField
    val statusText: @Composable AnimatedContentScope.(String) -> Unit = { it: String ->
        Text(it, color = Color.White.copy(alpha = 0.8f), style = T.body)
    }

    /**
     * Clip comes before background, so the fill takes the pill shape (50 percent corners give
     * fully round ends). Press comes before padding, so the padded area is part of the tap target
     * that stops sharing.
     */
    @JvmField
    val screenShareBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFE5484D))
                .press { Calls.stopScreenShare() }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description keeps the icon out of accessibility announcements, since
            // the text beside it already says what the banner does.
            Icon(Ic.screen, null, Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(
                "You’re sharing your screen · Stop",
                color = Color.White,
                style = T.small.copy(fontWeight = FontWeight.ExtraBold),
            )
        }
    }
}
