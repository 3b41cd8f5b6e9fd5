package com.valdemex.app

import androidx.compose.ui.graphics.Color

/**
 * A set of color roles for one theme, shared within the app module.
 */
internal data class AppPalette(
    val background: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val text: Color,
    val muted: Color,
    val outline: Color,
    val accent: Color,
    val accentStrong: Color,
    val accentText: Color,
    val recording: Color
)
