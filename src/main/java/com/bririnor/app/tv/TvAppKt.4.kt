/*
 * Renders a TV row of upcoming shows. It filters the shared AppState schedule to shows starting
 * after state.now and keeps the first four. Each show becomes a focusable tile: clicking it opens
 * the show's DJ profile when the show has one, and the schedule otherwise. The focus flag drives
 * an animated lift value that moves, scales, shadows and recolours the tile. Each tile shows an
 * optional cover image, the relative start time, the DJ name and a subtitle built from the show
 * name and genre.
 */
package com.bririnor.app.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.data.Show
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.relativeWhen

// ── Up next ─────────────────────────────────────────────────────

// Lays out up to four upcoming shows from the schedule as focusable tiles,
// or a loading message while the schedule has none yet.
@Composable
private fun UpNext(
    state: AppState,
    modifier: Modifier,
    openDj: (String) -> Unit,
    openSchedule: () -> Unit,
) {
    // take(4) keeps schedule order, so these are the four soonest only if the schedule is sorted
    // by start. A show starting exactly at now fails the strict comparison and is dropped.
    val upcoming = state.schedule.filter { it.start > state.now }.take(4)
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // With no upcoming shows the column draws nothing at all unless state.loading is set, so a
        // loaded but exhausted schedule leaves an empty area.
        if (upcoming.isEmpty()) {
            if (state.loading) Kicker("Loading the lineup…")
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Kicker("// Coming up", Modifier.padding(bottom = 3.dp))
                Spacer(Modifier.width(10.dp))
                Display("Who's next", 26.sp, color = Locked.cream)
            }
            Spacer(Modifier.height(9.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (show in upcoming) {
                    // Keyed on the show and both callbacks, so the lambda keeps its identity
                    // across recompositions and is rebuilt only when one of those changes.
                    val onClick: () -> Unit = remember(show, openDj, openSchedule) {
                        {
                            // openDj needs a non-null id, so this null check picks between the two
                            // destinations.
                            if (show.djProfileId != null) {
                                openDj(show.djProfileId)
                            } else {
                                openSchedule()
                            }
                        }
                    }
                    // weight(1f) splits the row width equally among the tiles, so two upcoming
                    // shows get half the width each. f is the focus flag that TvFocusable hands to
                    // the content.
                    TvFocusable(modifier = Modifier.weight(1f), onClick = onClick) { f ->
                        val lift by animateFloatAsState(if (f) 1f else 0f)
                        val tile = RoundedCornerShape(6.dp)
                        // The shadow modifier is attached only while focused, and the fill
                        // switches from cream to lilac at the same moment. The cream border stays
                        // in both states.
                        Row(
                            modifier = Modifier
                                .graphicsLayer {
                                    // Rises by 4dp and grows to 1.03 while focused.
                                    translationY = -4.dp.toPx() * lift
                                    // Halfway through the animation, at lift 0.5, the tile sits
                                    // 2dp higher and is scaled to 1.015. scaleY copies scaleX so
                                    // the tile grows uniformly.
                                    scaleX = 1f + 0.03f * lift
                                    scaleY = scaleX
                                }
                                .then(
                                    if (f) Modifier.shadow(
                                        elevation = 14.dp,
                                        shape = tile,
                                        ambientColor = Locked.uv,
                                        spotColor = Locked.uv,
                                    )
                                    else Modifier
                                )
                                .background(if (f) Locked.lilac else Locked.cream, tile)
                                .border(2.dp, Locked.cream, tile)
                                .padding(horizontal = 13.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // When imageUrl is null, both the image and its trailing spacer are
                            // skipped, so the text starts right at the tile padding.
                            if (show.imageUrl != null) {
                                AsyncImage(
                                    model = show.imageUrl,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .border(1.5.dp, Locked.ink, RoundedCornerShape(4.dp)),
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            Column(horizontalAlignment = Alignment.Start) {
                                // relativeWhen is given the same state.now used by the filter
                                // above, so the label and the choice of shows agree.
                                TvMono(relativeWhen(show.start, state.now), size = 10.sp, color = Locked.ink, blend = true)
                                Display(
                                    show.djName,
                                    size = 20.sp,
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = Locked.ink,
                                    maxLines = 1,
                                )
                                // Falls back to the station name when the show has neither name nor genre.
                                val sub = listOfNotNull(show.showName, show.genre).joinToString(" · ")
                                // listOfNotNull drops null parts before joining. A name alone
                                // gives just the name, and name plus genre gives "name · genre".
                                // Long text is cut to one line with an ellipsis.
                                Text(
                                    sub.ifEmpty { "Northwind FM" },
                                    color = Locked.inkMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
