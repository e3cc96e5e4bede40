/*
 * Draws one method row from a JSON element. A fixed-width badge shows the method value, with a
 * background chosen from that value, and sits beside a column holding the path and the access and
 * file values. The secondary text takes its colors from the palette passed in.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

import kotlinx.serialization.json.JsonElement

// --------------------------------------------------------------------- Blueprint

class BlueprintMethodItem(
    private val items: List<JsonElement>,
    private val palette: Palette,
) {
    /**
     * Item content for one row of a lazy list of method rows.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here, before any row content is emitted.
        val m = items[index]
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 62dp width keeps every path column lined up across rows. The method is read
            // twice, once for the label and once for the tint. Matching is exact and
            // case-sensitive, so only GET, POST and DELETE get their own colors. Any other string,
            // such as PUT or lowercase get, falls to the else color.
            Text(
                blueprintStr(m, "method"),
                modifier =
                    Modifier.width(62.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            when (blueprintStr(m, "method")) {
                                "GET" -> Color(0xFF0B7A5E)
                                "POST" -> Color(0xFF2747D4)
                                "DELETE" -> Color(0xFFC62828)
                                else -> Color(0xFFA65412)
                            },
                        )
                        .padding(vertical = 4.dp),
                color = Color.White,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = T.tiny,
            )
            // The 10dp start padding keeps the text off the badge.
            Column(Modifier.padding(start = 10.dp)) {
                // The path uses a monospace face at 13sp on top of the bold body style.
                Text(
                    blueprintStr(m, "path"),
                    color = palette.text,
                    style =
                        T.bodyB.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                )
                // Access and file go on one muted line, joined by a spaced middle dot.
                Text(
                    blueprintStr(m, "access") + " · " + blueprintStr(m, "file"),
                    color = palette.muted,
                    style = T.tiny,
                )
            }
        }
    }
}
