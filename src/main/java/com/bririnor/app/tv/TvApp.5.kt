/*
 * Renders the TV listen screen from the app state, the playback state and a heart helper. The DJ
 * name, air label and schedule line come from the now-playing data with the current show as a
 * fallback. The helper is asked for the shown state of the locked-in, DJ and track hearts, and
 * these lookups rerun when the shared heart change flow emits or a 15-second tick fires. Clicks go
 * back out through the callbacks or through the helper's send. The layout stacks a faded artwork
 * backdrop and a gradient under a column with the banner and the main row, and pins the up-next
 * strip to the bottom.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.AppGraph
import com.bririnor.app.OnAir
import com.bririnor.app.PlaybackState
import com.bririnor.app.data.HeartTarget
import com.bririnor.app.data.onAirArtwork
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.EqBars
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.Tag
import com.bririnor.app.ui.formatTime
import kotlinx.coroutines.delay

// The listen screen of the TV app: the on-air artwork, the DJ and the track, the playback
// and heart buttons, and the up-next line at the bottom.
@Composable
private fun ListenView(
    state: AppState, playback: PlaybackState, hearts: TvHearts,
    playReq: FocusRequester, banner: @Composable () -> Unit, onToggle: () -> Unit,
    openDj: (String) -> Unit, openSchedule: () -> Unit,
) {
    val np = state.nowPlaying
    val show = state.currentShow
    val art = np.onAirArtwork(show)
    // True only when now-playing exists and its flag is set, so a null now-playing counts as on
    // schedule.
    val offSchedule = np?.offSchedule == true
    // The name falls back from the now-playing DJ, to the show's DJ, to a fixed string, so it is
    // never null.
    val dj = np?.djName ?: show?.djName ?: "hollowmere.example"
    // Offline is checked first: a stream that is offline but marked live shows "Off air". With no
    // now-playing at all, the label is "On air now".
    val air = when {
        np != null && !np.online -> "Off air"
        np?.isLive == true -> "Live now"
        else -> "On air now"
    }
    val playing = playback == PlaybackState.Playing
    // True for both Playing and Buffering, so the play button shows the stop icon while it is
    // still tuning in.
    val loading = playing || playback == PlaybackState.Buffering
    // The line is only built for a show that is on schedule. listOfNotNull drops a missing name or
    // genre, so a show with no genre shows its name, then the time range, joined by " · ".
    val schedule = if (show != null && !offSchedule) {
        listOfNotNull(show.showName, show.genre,
            "${formatTime(show.start)}–${formatTime(show.end)}").joinToString(" · ")
    } else ""

    val onAir = OnAir.of(np, show)
    // This one flag enables all three heart buttons, not only the DJ heart.
    val djHeartable = onAir.djName != null
    // The profile id is dropped off schedule, which makes the name below plain text with nothing
    // to focus.
    val djProfileId = if (offSchedule) null else show?.djProfileId
    val nameSize = lengthSize(dj, 75, 55, 42, 12, 20)

    val djRev by AppGraph.hearts.changes.collectAsState()
    // Ticks every 15 seconds so that the heart states below are looked up again.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once when the view enters composition and is cancelled when
    // it leaves, so it never outlives the screen.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            tick++
        }
    }
    // Read both so that a heart change or a tick re-composes this view.
    djRev
    tick
    // The list below is built in this order: locked-in, then DJ, then track. When several hearts
    // carry a note, the first one in this order is the note that gets shown.
    val lockedResult = hearts.shown(HeartTarget.LockedIn, onAir)
    val djHeartResult = hearts.shown(HeartTarget.Dj, onAir)
    val trackHeartResult = hearts.shown(HeartTarget.Track, onAir)
    // The first note of a failed or sent heart, shown under the buttons.
    val heartNote = listOf(lockedResult, djHeartResult, trackHeartResult)
        .firstNotNullOfOrNull { result ->
            when (result) {
                is HeartUi.Failed -> result.note
                is HeartUi.Sent -> result.note.takeIf { it.isNotBlank() }
                else -> null
            }
        }

    Box(Modifier.fillMaxSize()) {
        // Without artwork only the gradient is drawn over the plain background.
        if (art != null) {
            AsyncImage(
                model = art, contentDescription = null, modifier = Modifier.fillMaxWidth().height(380.dp).alpha(0.16f),
                contentScale = ContentScale.Crop,
            )
        }
        // This box is one dp taller than the 380dp artwork and reaches full ink at 96%, so the
        // lower edge of the image fades into the background.
        Box(
            Modifier.fillMaxWidth().height(381.dp).background(
                brush = Brush.verticalGradient(
                    0f to Locked.ink.copy(alpha = 0.2f),
                    0.96f to Locked.ink,
                ),
            ),
        )
        Column(Modifier.fillMaxSize().padding(start = 36.dp, end = 36.dp, top = 28.dp)) {
            banner()
            Row(Modifier.fillMaxWidth().height(320.dp), verticalAlignment = Alignment.CenterVertically) {
                Flyer(art)
                Column(Modifier.padding(start = 40.dp, end = 10.dp).weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Tag(air, Locked.ink, Locked.lilac)
                        Spacer(Modifier.width(11.dp)); EqBars(playing, color = Locked.lilac)
                        if (schedule.isNotEmpty()) {
                            Spacer(Modifier.width(11.dp)); TvMono(schedule, 11.sp, Locked.muted)
                        }
                    }
                    Spacer(Modifier.height(13.dp))
                    // With a DJ profile the name is focusable and opens the DJ's page.
                    if (djProfileId != null) {
                        // When focused, drawBehind paints a 3dp lilac bar along the bottom of the
                        // name, and the name text turns lilac as well.
                        TvFocusable(onClick = { openDj(djProfileId) }) { focused ->
                            Display(
                                dj, nameSize,
                                Modifier.drawBehind {
                                    if (focused) drawRect(
                                        Locked.lilac, Offset(0f, size.height - 3.dp.toPx()),
                                        size.copy(height = 3.dp.toPx()),
                                    )
                                },
                                color = if (focused) Locked.lilac else Locked.cream, upper = true, lines = 2,
                            )
                        }
                    } else {
                        Display(dj, nameSize, color = Locked.cream, upper = true, lines = 2)
                    }
                    Spacer(Modifier.height(13.dp))
                    Kicker("Now spinning")
                    Text(
                        text = np?.title ?: show?.showName ?: "Hollowmere FM",
                        color = Locked.cream, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Buffering is tested before playing. Every state that is neither
                        // buffering, playing nor an error falls through to "Listen live".
                        val label = when {
                            playback == PlaybackState.Buffering -> "Tuning in…"
                            playing -> "Stop"
                            playback == PlaybackState.Error -> "Try again"
                            else -> "Listen live"
                        }
                        // playReq is handed to the button so the caller can move focus onto it.
                        TvButton(
                            label, if (loading) TvIcons.stop else TvIcons.play, onToggle,
                            style = BtnStyle.Ink, pill = true, minWidth = 150.dp, focusRequester = playReq,
                        )
                        // A null now-playing counts as online, so the heart buttons show before
                        // any now-playing data arrives and are hidden only for a known offline
                        // stream.
                        if (np?.online ?: true) {
                            Spacer(Modifier.width(10.dp))
                            val ui = lockedResult
                            // While the locked-in heart is Sending, the label reads "Locking in…".
                            // The Sent state alone switches the icon, style and tint.
                            val primed = ui == HeartUi.Sending
                            TvButton(
                                label = when {
                                    primed -> "Locking in…"
                                    ui is HeartUi.Sent -> "Locked in"
                                    else -> "I'm locked in"
                                },
                                icon = if (ui is HeartUi.Sent) TvIcons.lock else TvIcons.lockOutline,
                                onClick = { hearts.send(HeartTarget.LockedIn, onAir) },
                                style = if (ui is HeartUi.Sent) BtnStyle.Ink else BtnStyle.Lilac,
                                pill = true,
                                enabled = djHeartable,
                                iconTint = if (ui is HeartUi.Sent) Locked.lilac else null,
                            )
                        }
                    }
                    if (np?.online ?: true) {
                        Spacer(Modifier.height(11.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Both buttons get the locked-in button's enabled flag, so neither can
                            // be sent when the on-air data has no DJ name.
                            HeartButton("Heart the DJ", djHeartResult, djHeartable, { hearts.send(HeartTarget.Dj, onAir) })
                            Spacer(Modifier.width(10.dp))
                            HeartButton("Heart the track", trackHeartResult, djHeartable, { hearts.send(HeartTarget.Track, onAir) })
                        }
                    }
                    // An empty string with a fixed 16dp height keeps the space reserved, so the
                    // layout does not shift when a note appears.
                    TvMono(heartNote ?: "", 11.sp, Locked.lilac, modifier = Modifier.padding(top = 11.dp).height(16.dp))
                }
            }
        }
        // Placed in the outer Box rather than the column, the up-next strip overlays the bottom
        // edge no matter how tall the column grows.
        UpNext(state, Modifier.align(Alignment.BottomStart).padding(start = 36.dp, end = 36.dp, bottom = 24.dp), openDj, openSchedule)
    }
}
