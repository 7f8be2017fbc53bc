/*
 * Smoothly scrolls the given scroll state forward by 60 pixels.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.ScrollState

private suspend fun bioScrollForward(scroll: ScrollState) {
    scroll.animateScrollBy(60f)
}
