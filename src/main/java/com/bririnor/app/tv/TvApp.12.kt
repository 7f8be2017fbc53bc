/*
 * Draws a black full-screen ambient panel showing who and what is on air, with cover art, an
 * equaliser and a clock, and keeps that panel moving so it never stays in one place. The on-air
 * shift takes priority over the current show for both name and title, with the station name as the
 * last fallback. One long-running effect drives both the drift animation and the clock refresh, so
 * the shown time only changes once per move-and-rest cycle. The playback state affects only the
 * equaliser bars.
 */
package com.bririnor.app.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.PlaybackState
import com.bririnor.app.R
import com.bririnor.app.data.onAirArtwork
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.EqBars
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.formatTime
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.delay

@Composable
private fun Ambient(state: AppState, playback: PlaybackState) {
    val shift = state.nowPlaying
    val playing = state.currentShow

    // The on-air artwork, or the station mast when there is none.
    val coverModel = onAirArtwork(shift, playing)
    // The shift's name wins over the show's, and the station name is used when both are missing.
    // The title on the next line follows the same order.
    val who = shift?.djName ?: playing?.djName ?: "Atomix Radio UK"
    val what = shift?.title ?: playing?.showName ?: "Atomix Radio UK"

    // Screen-save: the whole panel drifts to a random spot, then rests for 20
    // seconds, so no pixel sits lit forever.
    val pos = remember { Animatable(IntOffset(200, 200), IntOffset.VectorConverter) }
    // Read once on first composition and then rewritten only after each rest. The clock therefore
    // updates roughly every 23 seconds (3 s move plus 20 s delay), not every minute.
    var tick by remember { mutableStateOf(Clock.System.now()) }
    // Keyed on Unit, so the loop starts once when the panel enters composition and is not
    // restarted when new show data recomposes it. Leaving composition cancels it at the animateTo
    // or delay suspension.
    LaunchedEffect(Unit) {
        while (true) {
            // The upper bounds are exclusive, so x lands in 40..359 and y in 40..329. These units
            // are scaled by density below, and each move takes 3 seconds.
            pos.animateTo(IntOffset(Random.nextInt(40, 360), Random.nextInt(40, 330)), tween(3_000))
            delay(20_000)
            tick = Clock.System.now()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier
                .offset {
                    // Reading pos.value inside the offset lambda moves the row at layout time
                    // without recomposing. The stored values act as dp and are converted to pixels
                    // here; for example, x = 200 at density 2.0 gives 400 px.
                    IntOffset(
                        (pos.value.x * density).toInt(),
                        (pos.value.y * density).toInt(),
                    )
                }
                .width(550.dp)
                .alpha(0.85f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The border is applied before the clip, so the 2 dp lilac outline and the clipped
            // image share the same 6 dp rounded corners.
            Box(
                Modifier
                    .size(130.dp)
                    .border(2.dp, Locked.lilac, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .background(Locked.ink),
            ) {
                if (coverModel != null) {
                    AsyncImage(
                        model = coverModel,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The 18 dp padding makes the mast sit inset inside the frame, while a cover
                    // fills it edge to edge.
                    Image(
                        painter = painterResource(R.drawable.tv_mast),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(18.dp),
                    )
                }
            }
            Spacer(Modifier.width(25.dp))
            Column {
                // The name may wrap onto two lines, while the title below is cut to one line with
                // an ellipsis.
                Display(who, 55.sp, color = Locked.cream, shadow = true, maxLines = 2)
                Text(
                    what,
                    color = Locked.muted,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact Playing state passes true; every other playback state passes
                    // false.
                    EqBars(playing = playback == PlaybackState.Playing, color = Locked.lilac)
                    Spacer(Modifier.width(10.dp))
                    // The formatted tick time is followed by the station name, in the same lilac
                    // as the bars.
                    TvMono(
                        formatTime(tick) + " · Atomix Radio UK",
                        size = 15.sp,
                        color = Locked.lilac,
                    )
                }
            }
        }
    }
}
