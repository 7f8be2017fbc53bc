/*
 * Draws a TV-focusable DJ tile whose scale, shadow, border and name colour all follow the focus
 * flag given by TvFocusable, with show timing read from AppState.
 */
package com.bririnor.app.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.data.Dj
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.relativeWhen

/** Resident DJ card: artwork, name, genre and the DJ's next show. */
@Composable
private fun DjCard(dj: Dj, state: AppState, onClick: () -> Unit) {
    // This may be null, and then the timing line at the bottom is left out entirely.
    val show = state.nextShowFor(dj)
    TvFocusable(onClick = onClick) { focused ->
        val scale by animateFloatAsState(if (focused) 1.07f else 1f)
        Column(Modifier.graphicsLayer { scaleX = scale; scaleY = scale }) {
            val shape = RoundedCornerShape(6.dp)
            // The artwork is a full-width square; the shadow appears only when focused, and the
            // border thickens from 2 to 3 dp.
            Photo(dj.imageUrl, dj.name, Modifier
                .fillMaxWidth().aspectRatio(1f)
                .then(if (focused) Modifier.shadow(14.dp, shape, ambientColor = Locked.uv, spotColor = Locked.uv) else Modifier)
                .border(if (focused) 3.dp else 2.dp, if (focused) Locked.lilac else Locked.line, shape)
                .clip(shape),
                55.sp)
            Display(dj.name, 16.sp, Modifier.padding(top = 7.dp),
                if (focused) Locked.lilac else Locked.cream, maxLines = 1)
            // Falls back to a fixed label when the DJ has no genre.
            TvMono(dj.genre ?: "Atomix resident", 9.sp, Locked.muted, Modifier.padding(top = 2.dp))
            // A show starting at or before state.now counts as live; later starts are phrased
            // relative to now.
            show?.let { TvMono(if (it.start <= state.now) "On now" else relativeWhen(it.start, state.now),
                9.sp, Locked.lilac, Modifier.padding(top = 2.dp)) }
        }
    }
}
