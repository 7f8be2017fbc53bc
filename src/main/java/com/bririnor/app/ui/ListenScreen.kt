/*
 * Renders the live-listening screen as one vertically scrolling column driven by an AppState.
 * Player state and favourites are collected as Compose state, so the screen recomposes whenever
 * either flow emits; now-playing, current and next show, schedule, error and clock are read
 * straight from the state. The tilted lilac tag blends now-playing metadata with the scheduled
 * show, falling back from one to the other for the status label, artwork, DJ name and title. Taps
 * go back into the state: the button starts or stops the player, DJ names open profiles, hearts
 * toggle favourites, and a link switches to the schedule tab.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.OnAir
import com.bririnor.app.PlaybackState
import com.bririnor.app.data.NowPlaying
import com.bririnor.app.data.Show
import com.bririnor.app.data.onAirArtwork

@Composable
fun ListenScreen(state: AppState) {
    // Both flags below come from this single collected value, so they can never be true at the
    // same time.
    val playback by state.platform.player.state.collectAsState()
    val favs by state.prefs.favourites.collectAsState()
    val np: NowPlaying? = state.nowPlaying
    val current: Show? = state.getCurrentShow()
    val next: Show? = state.getNextShow()
    val isPlaying = playback == PlaybackState.Playing
    val isLoading = playback == PlaybackState.Buffering

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // The banner and its spacer appear only while state.error is non-null, so the layout
        // closes up when there is no error.
        state.error?.let { ErrorBanner(it); Spacer(Modifier.height(16.dp)) }

        Spacer(Modifier.height(8.dp))
        // The newline inside the first span splits the headline into two lines. Line height 74sp
        // is below the 84sp font size, so the lines sit tight, and Trim.Both drops the extra space
        // above the first line and below the last.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = Locked.cream)) { append("KEEP IT\n") }
                withStyle(SpanStyle(color = Locked.lilac)) { append("LOCKED") }
            },
            style = TextStyle(
                fontFamily = LocalFonts.current.display, fontSize = 84.sp, lineHeight = 74.sp,
                shadow = Shadow(Locked.uv, blurRadius = 36f),
                lineHeightStyle = LineHeightStyle(
                    LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both,
                ),
            ),
        )
        Spacer(Modifier.height(28.dp))

        // DJ / now-playing tag
        Column(
            Modifier
                .rotate(1.5f)
                .shadow(24.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(Locked.lilac),
        ) {
            HazardStrip()
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The order of checks matters: an offline now-playing shows "Off air" even if
                    // isLive is also true. With no now-playing data, the label falls through to
                    // "On air now".
                    Mono(
                        when {
                            np != null && !np.online -> "Off air"
                            np != null && np.isLive -> "Live now"
                            else -> "On air now"
                        },
                        Modifier.background(Locked.ink, RoundedCornerShape(4.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Locked.lilac, size = 13.sp, true,
                    )
                    Spacer(Modifier.weight(1f))
                    EqBars(playing = isPlaying, color = Locked.ink)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The artwork and its spacer are emitted only when onAirArtwork returns
                    // something, so otherwise the DJ name takes the full row width.
                    onAirArtwork(np, current)?.let { art ->
                        AsyncImage(
                            model = art,
                            contentDescription = null,
                            modifier = Modifier
                                .size(88.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .border(2.dp, Locked.ink, RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(14.dp))
                    }
                    // The name prefers now-playing, then the scheduled show, then fixed text.
                    val djName = np?.djName ?: current?.djName ?: "Atomix.uk"
                    // The name is clickable only when the current scheduled show has a profile id.
                    // The profile opened is always that show's, even when the displayed name came
                    // from now-playing.
                    Display(
                        djName, 46.sp, color = Locked.ink, maxLines = 3,
                        modifier = Modifier.weight(1f).then(
                            if (current?.djProfileId != null)
                                Modifier.clickable { state.openDj(current.djProfileId) }
                            else Modifier
                        ),
                    )
                }
                DashedDivider()
                Column {
                    Mono("Now spinning", color = Locked.ink, size = 12.sp)
                    // This uses the same fallback chain as the DJ name: now-playing title, then
                    // show name, then fixed text.
                    Text(
                        np?.title ?: current?.showName ?: "Atomix Radio UK",
                        color = Locked.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Hearts are hidden only when now-playing data exists and reports offline; with no
                // now-playing data at all they still show, built from the scheduled show through
                // OnAir.of.
                if (np == null || np.online) HeartButtons(OnAir.of(np, current))

                // Play CTA
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Locked.ink)
                        .clickable(onClick = {
                            if (isPlaying || isLoading) state.platform.player.stop()
                            else state.platform.player.play()
                        })
                        .padding(vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) {
                    // The icon follows the click handler above: while playing or buffering a tap
                    // stops the player, so tapping during buffering cancels tuning in.
                    if (isPlaying || isLoading) StopGlyph(Locked.cream, 18.dp)
                    else Icon(Icons.Filled.PlayArrow, null, Modifier.size(30.dp), tint = Locked.cream)
                    Spacer(Modifier.width(12.dp))
                    // Loading is checked before playing, and Error maps to "Try again". Any other
                    // state shows "Listen live", and a tap there, as in Error, calls play.
                    Display(
                        when {
                            isLoading -> "Tuning in…"
                            isPlaying -> "Stop"
                            playback == PlaybackState.Error -> "Try again"
                            else -> "Listen live"
                        },
                        24.sp, color = Locked.cream,
                    )
                }
                // This line appears only when a next show exists; its start is formatted relative
                // to state.now, e.g. "Up next " + relativeWhen(...) + " · " + DJ name.
                if (next != null) {
                    Mono(
                        "Up next " + relativeWhen(next.start, state.now) + " · " + next.djName,
                        color = Locked.ink, size = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(40.dp))
        StudioMessageSection(state)
        Spacer(Modifier.height(36.dp))

        // Coming up
        val upcoming = state.schedule.filter { it.start > state.now }.take(4)
        // upcoming keeps at most four shows whose start is strictly after state.now, in schedule
        // order, so a show starting exactly now is left out. When none remain, the whole section,
        // link included, is skipped.
        if (upcoming.isNotEmpty()) {
            SectionHeading("Coming up", "Who's next")
            Spacer(Modifier.height(14.dp))
            CreamCard {
                upcoming.forEachIndexed { i, show ->
                    if (i > 0) DashedDivider()
                    // Favourite state is keyed by djKey. onOpenDj is null when the show has no
                    // profile id, so that row gets no open action.
                    ShowRow(
                        show, state.now,
                        favourite = favs.contains(show.djKey),
                        onToggleFavourite = { state.toggleFavourite(show.djKey) },
                        onOpenDj = show.djProfileId?.let { id -> { state.openDj(id) } },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // Tapping switches the app to the schedule tab rather than navigating within this
                // screen.
                Mono(
                    "Full schedule →",
                    Modifier.clickable { state.tab = Tab.Schedule }.padding(vertical = 12.dp),
                    color = Locked.cream, size = 14.sp, true,
                )
            }
        }
        // This spacer leaves room at the bottom so the last item can scroll clear of the edge.
        Spacer(Modifier.height(24.dp))
    }
}
