/*
 * Bundles the three font families the UI draws text with.
 */
package com.bririnor.app.ui

import androidx.compose.ui.text.font.FontFamily

data class AtomixFonts(
    val display: FontFamily,
    val body: FontFamily,
    val mono: FontFamily,
)
