/*
 * Builds two TV screen controls with Compose. One is a heart button that turns a HeartUi state
 * into a label, an icon and a style. The other is a tilted lilac flyer card that shows artwork, or
 * a wordmark placeholder when there is none, between two Hazard strips.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.R
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked

/**
 * Reading intValue here during composition subscribes the calling composable, so it recomposes
 * when the state changes.
 */
private fun listenViewIntValue(state: MutableIntState): Int = state.intValue

// ---------- small controls ----------

@Composable
private fun HeartButton(label: String, sent: HeartUi, enabled: Boolean, onClick: () -> Unit) {
    // Sent is matched by type, but Sending is matched by equality, so only Sending swaps in the
    // progress text.
    val isSent = sent is HeartUi.Sent
    val text = if (sent == HeartUi.Sending) "Sending…" else label
    // A sent heart gets the ink style with a pink focus colour. Every other state keeps lilac, and
    // enabled is passed through whatever the state.
    TvButton(
        text,
        if (isSent) TvIcons.heart else TvIcons.heartOutline,
        onClick,
        style = if (isSent) BtnStyle.Ink else BtnStyle.Lilac,
        focusColor = if (isSent) Locked.pink else null,
        enabled = enabled,
    )
}


@Composable
private fun Flyer(art: String?) {
    val lilac = Locked.lilac
    // Shadow comes before clip so the shadow draws outside the rounded edge, and background comes
    // after clip so the lilac fill stays inside it.
    val flyerShape = RoundedCornerShape(7.dp)
    Column(
        Modifier
            .width(250.dp)
            .rotate(-2f)
            .shadow(30.dp, flyerShape)
            .clip(flyerShape)
            .background(lilac),
    ) {
        Hazard()
        val artShape = RoundedCornerShape(4.dp)
        // 10dp padding on each side plus a 230dp square gives 250dp, which exactly fills the
        // flyer's width. An ink background sits behind the artwork, and lilac behind the
        // placeholder.
        Box(
            Modifier
                .padding(10.dp)
                .size(230.dp)
                .border(2.dp, Locked.ink, artShape)
                .clip(artShape)
                .background(if (art != null) Locked.ink else Locked.lilac),
            contentAlignment = Alignment.Center,
        ) {
            if (art != null) {
                // Crop fills the square, trimming artwork that is not square.
                AsyncImage(art, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Placeholder when there is no artwork
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(R.drawable.tv_wordmark), null, Modifier.width(170.dp).alpha(0.9f), colorFilter = ColorFilter.tint(Locked.ink))
                    Spacer(Modifier.height(18.dp))
                    Display("Keep it locked", 32.sp, color = Locked.ink)
                }
            }
        }
        Hazard()
    }
}
