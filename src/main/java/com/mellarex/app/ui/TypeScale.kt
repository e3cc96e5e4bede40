/*
 * Defines the app's text styles in one object. Body, small, tiny and label are fixed Jakarta
 * styles. The title, h2 and h3 getters are composable: they read the current palette and return a
 * serif variant in ink mode, so they can only be read during composition.
 */
package com.mellarex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale. When the palette is in ink mode, title, h2 and h3 switch to
 * Instrument Serif; every other style stays in Jakarta.
 */
object T {

    /**
     * The title getter returns this style unchanged when ink mode is off.
     */
    private val titleJ = TextStyle(
        fontFamily = jakarta, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-0.6).sp, lineHeight = 32.sp,
    )

    private val h2Jakarta = TextStyle(
        fontFamily = jakarta, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-0.3).sp,
    )

    private val h3Jakarta = TextStyle(
        fontFamily = jakarta, fontSize = 16.5.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-0.1).sp,
    )

    val body = TextStyle(
        fontFamily = jakarta, fontSize = 15.5.sp, fontWeight = FontWeight.Medium,
        lineHeight = 21.sp,
    )

    /**
     * Copying body keeps its 15.5sp size and 21sp line height; only the weight changes.
     */
    val bodyB = body.copy(fontWeight = FontWeight.Bold)

    val small = TextStyle(
        fontFamily = jakarta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
    )

    val tiny = TextStyle(fontFamily = jakarta, fontSize = 11.sp, fontWeight = FontWeight.Bold)

    val label = TextStyle(
        fontFamily = jakarta, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.9.sp,
    )

    val h2: TextStyle
        /**
         * Reading LocalPalette here makes the calling composable recompose when ink mode changes.
         */
        @Composable get() = if (LocalPalette.current.ink) SERIF(h2Jakarta) else h2Jakarta

    val h3: TextStyle
        @Composable get() = if (LocalPalette.current.ink) SERIF(h3Jakarta) else h3Jakarta

    /** In ink mode the title also grows to 40sp on a 42sp line. */
    val title: TextStyle
        /**
         * The size override comes after SERIF, so the ink title is serif at Normal weight with
         * -0.1sp spacing, at 40sp.
         */
        @Composable get() = if (LocalPalette.current.ink) SERIF(titleJ).copy(
            fontSize = 40.sp, lineHeight = 42.sp,
        ) else titleJ

    /**
     * The base style keeps its size and line height; only the family, weight and spacing are
     * replaced. For example, h3 becomes 16.5sp serif at Normal weight.
     */
    private fun SERIF(base: TextStyle) = base.copy(
        fontFamily = instrumentSerif, fontWeight = FontWeight.Normal, letterSpacing = (-0.1).sp,
    )
}
