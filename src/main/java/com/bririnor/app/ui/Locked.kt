/*
 * Fixed colour constants in ARGB form, where the top byte is alpha. Every colour here is fully
 * opaque (0xFF) except Uv.
 */
package com.bririnor.app.ui

import androidx.compose.ui.graphics.Color

object Locked {
    val ink = Color(0xFF131212)
    val cream = Color(0xFFEFE9DF)
    val lilac = Color(0xFFC3B1E1)
    val blue = Color(0xFF9FC3D4)
    val pink = Color(0xFFE7B3CF)
    val surface = Color(0xFF1E1C1B)
    val surface2 = Color(0xFF282523)
    val line = Color(0xFF3A3634)
    val muted = Color(0xFFBDB5AB)
    val inkMuted = Color(0xFF4E4842)
    val snow = Color(0xFFFFFFFF)
    val uv = Color(0xA6B57BFF)          // 65% purple
}
