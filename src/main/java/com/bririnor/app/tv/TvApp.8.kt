/*
 * Shows a full-screen TV detail page for one DJ. It starts from the DJ and schedule entries
 * already held in AppState, then replaces them with the result of AppGraph.api.dj. Until a profile
 * is available, it shows a loading or failure message with a Back button. Once a profile exists,
 * it lays out the photo and social links on the left, and the name, genre, bio, upcoming shows and
 * action buttons on the right. A single FocusRequester is attached to whichever Back button is on
 * screen.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.AppGraph
import com.bririnor.app.PlaybackState
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.DashedDivider
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.Tag
import com.bririnor.app.ui.formatTime
import com.bririnor.app.ui.relativeWhen
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** Full profile with photo, socials, and upcoming shows (DJDetail). */

@Composable
private fun DjDetail(id: String, appState: AppState, playback: PlaybackState, onClose: () -> Unit, onPlay: () -> Unit) {
    // Keying on id resets dj and shows when another DJ is opened, instead of keeping the previous
    // profile. The cached entry lets the page draw before the network call returns.
    var dj by remember(id) { mutableStateOf(appState.djs.find { it.id == id }) }
    var shows by remember(id) { mutableStateOf(appState.schedule.filter { it.djProfileId == id }) }
    var failed by remember(id) { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // CancellationException is rethrown so that leaving the screen or changing id cancels the call
    // rather than counting as a failure. Other errors set failed only when nothing was cached, so
    // a cached profile stays visible.
    LaunchedEffect(id) {
        try { val detail = AppGraph.api.dj(id); dj = detail.first; shows = detail.second }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (dj == null) failed = true }
    }
    // The short delay gives the Back button time to attach the requester. runCatching absorbs the
    // exception requestFocus throws if nothing is attached yet.
    LaunchedEffect(Unit) { delay(50); runCatching { requester.requestFocus() } }
    // Cancelling onExit stops D-pad moves from carrying focus out of this page. focusGroup treats
    // the page as one traversal unit.
    Box(Modifier.fillMaxSize().background(Locked.ink).focusProperties { onExit = { cancelFocusChange() } }.focusGroup(), contentAlignment = Alignment.TopStart) {
        val loaded = dj
        if (loaded == null) {
            Text(if (failed) "Couldn't load this DJ." else "Loading…", Modifier.align(Alignment.Center), color = Locked.muted, fontSize = 15.sp)
            // Back stays reachable while loading and after a failure, so the page can always be
            // closed.
            Box(Modifier.align(Alignment.BottomStart).padding(60.dp)) { TvButton("Back", TvIcons.back, onClose, requester = requester) }
        } else {
            Row(Modifier.fillMaxSize().padding(horizontal = 60.dp, vertical = 45.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(260.dp)) {
                    Photo(loaded.imageUrl, loaded.name, Modifier.size(260.dp).rotate(-2f).border(2.5.dp, Locked.lilac, RoundedCornerShape(7.dp)).clip(RoundedCornerShape(7.dp)), 120.sp)
                    // Only handles that are non-null produce a row, and each row pairs a fixed
                    // label with the raw stored value.
                    val links = listOfNotNull(loaded.instagram?.let { "Instagram" to it }, loaded.mixcloud?.let { "Mixcloud" to it }, loaded.soundcloud?.let { "SoundCloud" to it })
                    if (links.isNotEmpty()) {
                        Spacer(Modifier.height(22.dp))
                        links.forEach { (label, url) -> Row(Modifier.padding(vertical = 3.dp)) { TvMono("$label ", 11.sp, Locked.muted); TvMono(url, 11.sp, Locked.cream, Modifier, true) } }
                    }
                }
                Column(Modifier.weight(1f).padding(start = 45.dp).fillMaxHeight()) {
                    Kicker("// Atomix resident")
                    Display(loaded.name, size = lengthSize(loaded.name, 65, 48, 38, 14, 22), modifier = Modifier.padding(top = 4.dp), Locked.cream, true, 2)
                    loaded.genre?.let { Box(Modifier.padding(top = 9.dp)) { Tag(it, Locked.lilac, Locked.ink) } }
                    loaded.bio?.let { Bio(it) }
                    Kicker("Next on air", modifier = Modifier.padding(top = 15.dp))
                    // Filtering on end rather than start keeps a show that is in progress. take(4)
                    // keeps the first four in list order, without sorting them.
                    val upcoming = shows.filter { it.end > appState.now }.take(4)
                    if (upcoming.isEmpty()) Text("No upcoming shows booked.", Modifier.padding(vertical = 6.dp), color = Locked.muted, fontSize = 13.sp)
                    upcoming.forEach { show ->
                        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // For a show from 20:00 to 22:00, a now of 21:00 reads "On now", while
                            // a now of 19:00 goes through relativeWhen.
                            TvMono(if (appState.now >= show.start) "On now" else relativeWhen(show.start, appState.now), 11.sp, Locked.lilac, Modifier.width(150.dp))
                            // When a show has no showName, the DJ's name stands in for it.
                            Text("${show.showName ?: loaded.name} · ${formatTime(show.start)}–${formatTime(show.end)}", color = Locked.cream, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        DashedDivider(Locked.line, Modifier, 1.dp)
                    }
                    // The weighted spacer takes the leftover height, which pushes the button row
                    // to the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                        TvButton("Back", TvIcons.back, onClose, requester = requester)
                        // Listen live appears for any playback state other than Playing, so it is
                        // hidden only while audio is already playing.
                        if (playback != PlaybackState.Playing) {
                            Spacer(Modifier.width(12.dp))
                            TvButton("Listen live", TvIcons.play, onPlay, style = BtnStyle.Ink, focused = true)
                        }
                    }
                }
            }
        }
    }
}
