package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Group
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

@Composable
private fun GroupRoleBadge(uid: String, g: Group, p: Palette) {
    // Owner is matched first, so an owner also listed in admins still shows Owner.
    val role = when (uid) { g.owner -> "Owner"; in g.admins -> "Admin"; else -> null }
    // Any other uid gets no badge at all.
    if (role != null)
        Text(
            role,
            Modifier.clip(RoundedCornerShape(8.dp)).background(p.accent.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = p.accent, style = T.tiny
        )
}
