/*
 * Builds the root Android TV screen: one AppState and one TvHearts are created against the
 * composition's coroutine scope and shared by the sidebar and every content view, while the
 * player's state flow drives the ambient overlay. The content area shows a station detail page
 * when one is open, otherwise the view picked in the sidebar. Long-lived LaunchedEffect loops do
 * the initial load, a ten-minute catalog refresh, a delayed focus primer on Play, and a 15-second
 * ambient check. Back walks a fixed order (close detail, return to Listen, arm exit, exit), and
 * focus moves go through FocusRequesters, one keyed by a counter so the same request can fire
 * repeatedly.
 */
@file:JvmName("TvAppKt")

package com.bririnor.app.tv

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.request.crossfade
import com.bririnor.app.PlaybackState
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.AtomixTheme
import kotlinx.coroutines.delay

private const val OFFLINE = "Couldn't reach Atomix Radio. Check the TV's internet connection."
/**
 * Three minutes in milliseconds (3 × 60,000 = 180,000), compared against time since ui.lastInput
 * on the SystemClock.elapsedRealtime clock.
 */
private const val AMBIENT_AFTER_MS = 3 * 60_000L

/**
 * The Atomix Radio Android TV app, built on the shared [AppState] and theme and presented
 * full-bleed in [TvStage].
 */
@Composable
fun TvApp(platform: TvPlatform, ui: TvUi, onExit: () -> Unit) {
    // Installs one image loader with crossfade as Coil's singleton, so images loaded through it
    // anywhere in this tree fade in.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx).crossfade(true).build()
    }
    val scope = rememberCoroutineScope()
    // Remembered so recomposition keeps one AppState; it shares scope, so its coroutines end when
    // TvApp leaves the composition.
    val state = remember { AppState(platform, scope) }
    val hearts = remember { TvHearts(scope) }
    val player = platform.player
    val playbackState by player.state.collectAsState()

    // Content-area destination (within the main screen) and an optional detail page above it.
    var view by remember { mutableStateOf(TvView.Listen) }
    var detail by remember { mutableStateOf<Station?>(null) }

    // Set by the first Back on the start screen; the next Back exits.
    var confirmExit by remember { mutableStateOf(false) }
    // Bumped whenever focus should return to the main content (e.g. after a detail page closes).
    var restoreFocusTick by remember { mutableIntStateOf(0) }
    // Built once with an entry for every TvView value; the Back handler's getValue depends on
    // Listen always being present.
    val focusRequesters = remember { TvView.entries.associateWith { FocusRequester() } }

    // mainRequester: focus target when a detail page closes.
    val mainRequester = remember { FocusRequester() }
    // Play gets focus on a fresh launch.
    val playRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        state.refresh()
    }
    LaunchedEffect(Unit) {
        state.tick()
    }
    // Keep the catalog fresh while the app is open.
    LaunchedEffect(Unit) {
        // Runs until the composition leaves; the first pass waits the full ten minutes because the
        // startup refresh comes from the effect above.
        while (true) {
            delay(600_000L) // 10 min
            state.refresh()
        }
    }

    // Fresh-launch focus primer: focus the Play button once the stage has settled.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(150)  // wait for Stage + player to settle
        // runCatching swallows the exception requestFocus throws when the requester is not yet
        // attached, so a slow first layout just means no initial focus.
        runCatching { playRequester.requestFocus() }
    }
    // Return focus to the main content when requested.
    LaunchedEffect(restoreFocusTick) {
        // The counter starts at 0, so the effect's first launch does nothing; each increment
        // restarts it, which a boolean flag set to the same value would not.
        if (restoreFocusTick <= 0) return@LaunchedEffect
        kotlinx.coroutines.delay(50)
        runCatching { mainRequester.requestFocus() }
    }

    // Ambient mode: when playing with no input for a while, switch the UI to ambient.
    val playing = rememberUpdatedState(playbackState == PlaybackState.Playing)
    // playing comes from rememberUpdatedState, so this single loop, started once, still reads the
    // current playback state instead of the value from the first composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000L)
            // Example: lastInput 100,000 and elapsedRealtime 290,000 give a gap of 190,000 >
            // 180,000, so ambient turns on; with 15 s polling it starts 3 to 3¼ minutes after the
            // last input. This loop only ever sets ambient to true.
            if (!ui.ambient && playing.value && SystemClock.elapsedRealtime() - ui.lastInput > AMBIENT_AFTER_MS) {
                ui.ambient = true
            }
        }
    }

    // Back closes a detail page, then returns to Listen; on Listen a second Back exits.
    BackHandler {
        when {
            detail != null -> {
                detail = null
                // Focus goes through the counter and the delayed effect, giving the main content a
                // moment to return before mainRequester is asked.
                restoreFocusTick++
            }
            view != TvView.Listen -> {
                view = TvView.Listen
                // Returning from another view focuses Listen's own sidebar requester directly,
                // with no delay.
                runCatching { focusRequesters.getValue(TvView.Listen).requestFocus() }
            }
            // Reached only with no detail open and Listen showing: the first such press sets
            // confirmExit, the next calls onExit.
            confirmExit -> onExit()
            else -> confirmExit = true
        }
    }

    AtomixTheme {
        TvStage {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brand.Bg0),
            ) {
                Row(Modifier.fillMaxSize()) {
                    // onSelect clears detail first, so picking a sidebar entry always shows that
                    // view rather than a detail page left open.
                    TvSidebar(
                        current = view,
                        ui = ui,
                        refreshing = state.isRefreshing,
                        fontScale = state.fontScale,
                        focusRequesters = focusRequesters,
                        mainRequester = mainRequester,
                        primerRequester = playRequester,
                        onFontScaleChange = state::setFontScale,
                        onSelect = {
                            detail = null  // close any open detail page
                            view = it
                        },
                        onRefresh = { state.refresh() },
                    )
                    Box(Modifier.fillMaxSize()) {
                        // Copied into a local val so the non-null check smart-casts; the delegated
                        // var cannot be smart-cast.
                        val cur = detail
                        when {
                            cur != null ->
                                TvLibraryDetail(
                                    station = cur,
                                    state = state,
                                    player = player,
                                    mainRequester = mainRequester,
                                    onClose = { detail = null },
                                )
                            else ->
                                when (view) {
                                    TvView.Listen -> TvListenView(
                                        state = state,
                                        player = player,
                                        onGo = { view = it },
                                        onOpenStation = { detail = it },
                                    )
                                    TvView.Schedule -> TvScheduleView(
                                        state = state,
                                        onOpenStation = { detail = it },
                                    )
                                    TvView.Library -> TvLibraryView(
                                        state = state,
                                        hearts = hearts,
                                        onOpenStation = { detail = it },
                                    )
                                    // onPrefs replaces player.onControl with a lambda that passes
                                    // each control's action and station to state.handleControl.
                                    TvView.About -> TvAboutView(
                                        state = state,
                                        onPrefs = {
                                            player.onControl = { c ->
                                                state.handleControl(c.action, c.station)
                                            }
                                        },
                                        initialFocusRequester = focusRequesters[TvView.About],

                                        onOpenFtue = { state.openFtue() },
                                    )
                                    TvView.Settings -> TvSettingsView(
                                        state = state,
                                        initialFocusRequester = focusRequesters[TvView.Settings],
                                    )
                                }
                            }
                    }
                }

                // Ambient overlay while playing.
                if (ui.ambient && playbackState == PlaybackState.Playing) {
                    // Drawn last in the Box, so it covers sidebar and content; it also needs
                    // Playing, so pausing hides it even while ui.ambient stays true.
                    PlayerAmbient(state.currentStationId())
                }

            }
        }
    }
}
