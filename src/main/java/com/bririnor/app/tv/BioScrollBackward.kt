/*
 * Smoothly scrolls the given scroll state back by 60 pixels.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.ScrollState

private suspend fun bioScrollBackward(scroll: ScrollState) {
    scroll.animateScrollBy(-60f)
}
