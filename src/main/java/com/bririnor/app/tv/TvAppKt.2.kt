/*
 * Draws photo tiles that fall back to an initial, and picks sp text sizes from a string's length
 * using two thresholds.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked

// Shows the photo at url, or the first letter of name when there is no url.
@Composable
private fun Photo(url: String?, name: String, modifier: Modifier, initialSize: TextUnit) {
    Box(modifier.background(Locked.surface2), contentAlignment = Alignment.Center) {
        // Only a null url shows the initial; any non-null url goes to the image loader.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Trimming stops a leading space from becoming the initial; a blank name gives an
            // empty string, which is shown as "?".
            val initial = name.trim().take(1)
            Display(initial.ifEmpty { "?" }, initialSize, color = Locked.lilac)
        }
    }
}

/** Picks a smaller text size for longer text. */
private fun lengthSize(text: String, base: Int, mid: Int, long: Int, midAt: Int, longAt: Int): TextUnit =
    when {
        // The long threshold is tested first; with midAt 10 and longAt 20, length 15 gives mid, 21
        // gives long, and 20 stays mid.
        text.length > longAt -> long.sp
        text.length > midAt -> mid.sp
        else -> base.sp
    }
