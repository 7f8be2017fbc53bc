/*
 * Builds the app's root Compose UI. App creates one AppState that every child composable reads and
 * writes, and starts its refresh and tick work. It then lays out a header, the screen picked from
 * AppState's openDjId and tab, and, unless the keyboard is up, a mini player and a tab row.
 * Setting openDjId or tab from the back handler, the mini player or the nav recomposes the body
 * into another screen. MiniPlayer and PlayButton control platform.player directly and redraw from
 * its state flow.
 */
package com.bririnor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.setSingletonImageLoaderFactory
import coil3.request.crossfade

import com.bririnor.app.resources.logo
import com.bririnor.app.resources.Res
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.AtomixTheme
import com.bririnor.app.ui.DjDetailScreen
import com.bririnor.app.ui.DjsScreen
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.EqBars
import com.bririnor.app.ui.ListenScreen
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.Mono
import com.bririnor.app.ui.RemindersScreen
import com.bririnor.app.ui.ScheduleScreen
import com.bririnor.app.ui.StopGlyph
import com.bririnor.app.ui.Tab

import kotlinx.coroutines.CoroutineExceptionHandler
import org.jetbrains.compose.resources.painterResource

/**
 * Root chrome: dark header (logo + Cast button), the current screen with
 * pull-to-refresh, a tap-to-open lilac now-playing bar, and a tab nav where
 * the active tab is the cream pill.
 */
@Composable
fun App(platform: Platform) {
    // Sets up the Coil singleton loader with crossfade enabled. AsyncImage in MiniPlayer uses this
    // loader when it fades in the artwork.
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context).crossfade(true).build()
    }
    // This scope is tied to App's composition and is cancelled when App leaves it. An uncaught
    // exception from a coroutine launched in it is printed rather than rethrown.
    val scope = rememberCoroutineScope { CoroutineExceptionHandler { _, e -> println("Atomix: background error: $e") } }
    // remember keeps one AppState across recompositions. It holds the platform and scope captured
    // at first composition, even if a later call passes a different platform.
    val state = remember { AppState(platform, scope) }

    // Two separate effects let refresh and tick run side by side. Each is keyed on Unit, so it
    // starts once when App enters composition and is cancelled when App leaves.
    LaunchedEffect(Unit) { state.refresh() }
    LaunchedEffect(Unit) { state.tick() }

    // Hardware/gesture Back goes up one level instead of leaving the app:
    // detail -> its tab, other tabs -> Listen, Listen top-level -> default
    // behaviour (exit).
    PlatformBackHandler(state.openDjId != null || state.tab != Tab.Listen) {
        // Closing a detail comes before changing the tab. With a DJ open from Schedule, the first
        // Back clears openDjId and the second switches to Listen. After that the condition is
        // false and the handler is disabled.
        if (state.openDjId != null) state.openDjId = null else state.tab = Tab.Listen
    }

    AtomixTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = Locked.ink) {
            // The IME inset's bottom is in pixels for the current density. Any value above zero
            // means the keyboard is showing, and that hides the player bar and nav below.
            val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // imePadding lifts the whole chrome above the keyboard.
            Column(Modifier.fillMaxSize().imePadding()) {
                TopBar(state)
                // Chrome clears the platform bars itself (status bar in the
                // top bar, nav bar in the bottom nav) rather than the system
                // padding living inside scrolling content.
                PullToRefreshBox(
                    isRefreshing = state.loading,
                    onRefresh = { state.refresh() },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    // Copied into a local so the null check smart-casts it to non-null for the
                    // DjDetailScreen call.
                    val detailId = state.openDjId
                    // Branch order matters: an open detail overrides whichever tab is selected.
                    // Any tab not named earlier falls through to RemindersScreen.
                    when {
                        detailId != null -> DjDetailScreen(state, detailId)
                        state.tab == Tab.Listen -> ListenScreen(state)
                        state.tab == Tab.Schedule -> ScheduleScreen(state)
                        state.tab == Tab.Djs -> DjsScreen(state)
                        else -> RemindersScreen(state)
                    }
                }
                // Player bar and nav are hidden while the keyboard is up.
                if (!imeVisible) {
                    // The mini player shows everywhere except the top level of Listen. A DJ detail
                    // opened while on Listen still shows it.
                    if (!(state.tab == Tab.Listen && state.openDjId == null)) MiniPlayer(state)
                    BottomNav(state)
                }
            }
        }
    }
}

// ---------------------------------------------------------------- top bar

@Composable
private fun TopBar(state: AppState) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Locked.ink)
            .statusBarsPadding().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The wordmark, drawn as a cream silhouette.
        Image(
            painter = painterResource(Res.drawable.logo),
            contentDescription = "Atomix.uk",
            modifier = Modifier.height(40.dp),
            contentScale = ContentScale.FillHeight,
            colorFilter = ColorFilter.tint(Locked.cream),
        )
        // Takes all the spare width, pushing the status label and Cast button to the right edge.
        Spacer(Modifier.weight(1f))
        val np = state.nowPlaying
        // Shown in pink as "Live" only when nowPlaying is non-null and isLive is true. A
        // null nowPlaying gives the lilac "On air" label.
        val livePink = np?.isLive == true
        val label = if (livePink) "● Live" else "● On air"
        Mono(
            label,
            color = if (livePink) Locked.pink else Locked.lilac,
            size = 12.sp,
            bold = true,
        )
        // Cast button; behaviour per platform.
        CastButton(Modifier.padding(start = 6.dp).size(44.dp))
    }
}

// ------------------------------------------------------------ mini player

@Composable
private fun MiniPlayer(state: AppState) {
    // Collecting the player's state flow makes this bar recompose on every playback change.
    val ps by state.platform.player.state.collectAsState()
    // Buffering counts as playing. While buffering, the button shows the stop glyph, the caption
    // reads "Now playing", and a tap calls stop().
    val playing = ps == PlaybackState.Playing || ps == PlaybackState.Buffering
    val np = state.nowPlaying

    // Tapping the bar clears any open detail and selects Listen. On the next composition that
    // hides the bar itself, because of the check in App.
    Row(
        modifier = Modifier.fillMaxWidth().background(Locked.lilac)
            .clickable { state.openDjId = null; state.tab = Tab.Listen }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Live artwork when available (NowPlaying.artworkUrl);
        // otherwise the dancing-EQ moment.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Locked.ink),
            contentAlignment = Alignment.Center,
        ) {
            // A null nowPlaying or a null artworkUrl both fall back to the EQ bars, which animate
            // according to playing.
            val art = np?.artworkUrl
            if (art != null) {
                AsyncImage(
                    art, contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                EqBars(playing, Locked.lilac)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to the station name while nowPlaying is null. maxLines = 1 keeps a long
            // DJ name from making the bar taller.
            Display(np?.djName ?: "Atomix Radio", 20.sp, color = Locked.ink, maxLines = 1)
            Mono(
                if (playing) "Now playing · UK" else "Tap play to listen",
                color = Locked.ink,
                size = 11.sp,
            )
        }
        // The button toggles from the current collected state. It calls stop() during Playing or
        // Buffering and play() in any other state.
        PlayButton(playing, onClick = {
            if (playing) state.platform.player.stop() else state.platform.player.play()
        })
    }
}

/** Ink circle with the app's cream stop glyph / filled play triangle. */
@Composable
fun PlayButton(playing: Boolean, onClick: () -> Unit, size: Int = 46) {
    // Glyph sizes scale with size: the default 46 gives a 14.72dp stop glyph (46 × 0.32) and a
    // 27.6dp play icon (46 × 0.6).
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(Locked.ink).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The stop glyph has no content description. Only the play icon is labelled "Play".
        if (playing) {
            StopGlyph(Locked.cream, (size * 0.32f).dp)
        } else {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Play",
                modifier = Modifier.size((size * 0.6f).dp),
                tint = Locked.cream,
            )
        }
    }
}

// ---------------------------------------------------------------- bottom nav

@Composable
private fun BottomNav(state: AppState) {
    // navigationBarsPadding keeps the tabs clear of the system navigation bar, since this row sits
    // at the bottom of the screen.
    Row(
        modifier = Modifier.fillMaxWidth().background(Locked.ink)
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tab.entries sets the left-to-right order. Each cell is weighted 1f, so the tabs share
        // the width equally whatever their label lengths.
        Tab.entries.forEach { t ->
            val active = state.tab == t && state.openDjId == null
            // A cell counts as active only when its tab is selected and no DJ detail is open, so
            // no pill is lit on a detail screen. A tap also closes any open detail, even on the
            // tab already selected.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                    .background(if (active) Locked.cream else Locked.ink)
                    .clickable { state.openDjId = null; state.tab = t }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Colours invert with the pill: ink text on cream when active, cream on ink
                // otherwise. Only the active label is bold.
                Mono(t.label, color = if (active) Locked.ink else Locked.cream, size = 12.sp, bold = active)
            }
        }
    }
}
