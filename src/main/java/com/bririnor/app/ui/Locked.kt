/*
 * Fixed colour constants in ARGB form, where the top byte is alpha. Every colour here is fully
 * opaque (0xFF) except Uv.
 */
package com.bririnor.app.ui

import androidx.compose.ui.graphics.Color

object Locked {
    val Ink = Color(0xFF131212)
    val Cream = Color(0xFFEFE9DF)
    val Lilac = Color(0xFFC3B1E1)
    val Blue = Color(0xFF9FC3D4)
    val Pink = Color(0xFFE7B3CF)
    val Surface = Color(0xFF1E1C1B)
    val Surface2 = Color(0xFF282523)
    val Line = Color(0xFF3A3634)
    val Muted = Color(0xFFBDB5AB)
    val InkMuted = Color(0xFF4E4842)
    val Snow = Color(0xFFFFFFFF)
    val Uv = Color(0xA6B57BFF)          // 65% purple
}
