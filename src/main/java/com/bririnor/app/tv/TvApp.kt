/*
 * Runs the TV screen. The current view, the open DJ name, whether the rail holds focus and a close
 * counter live in Compose state objects, which are read and written only through the small helpers
 * below. TvStage places the navigation rail beside a content pane that switches between Listen,
 * Schedule, Djs and Shout. It then draws the clock, the DJ detail and the ambient layer over it.
 * onBack undoes one of these states per press, using the per-view FocusRequester map that Rail
 * also receives.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.bririnor.app.AndroidRadioPlayer
import com.bririnor.app.PlaybackState
import com.bririnor.app.ui.AppState

// ─── state helpers ──────────────────────────────────────────────────────────
private fun viewOf(state: androidx.compose.runtime.MutableState<TvView>) = state.value

private fun djOf(state: androidx.compose.runtime.MutableState<String?>) = state.value

private fun railFocusedOf(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setRailFocused(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun closeCountOf(state: androidx.compose.runtime.MutableIntState) = state.intValue

private fun setCloseCount(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun playbackOf(state: androidx.compose.runtime.State<PlaybackState>) = state.value

private fun setView(
    state: androidx.compose.runtime.MutableState<TvView>,
    value: TvView,
) {
    state.value = value
}

private fun setDj(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Buffering counts as active, so a press while a stream is still loading stops it. Every other
 * PlaybackState calls play.
 */
private fun toggle(player: AndroidRadioPlayer, playbackState: androidx.compose.runtime.State<PlaybackState>) {
    if (playbackOf(playbackState) == PlaybackState.Playing || playbackOf(playbackState) == PlaybackState.Buffering) {
        player.stop()
    } else {
        player.play()
    }
}

/**
 * A null name is ignored, so it never closes a DJ detail that is already open. Closing goes only
 * through closeDj.
 */
private fun openDj(state: androidx.compose.runtime.MutableState<String?>, name: String?) {
    if (name != null) setDj(state, name)
}

private fun closeDj(
    current: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
) {
    setDj(current, null)
    // The counter rises on every close, even when the same DJ is closed twice in a row, so its
    // value changes each time. After two closes it reads 2.
    setCloseCount(closeCount, closeCountOf(closeCount) + 1)
}

private fun focusRail(requesters: Map<TvView, FocusRequester>, current: androidx.compose.runtime.MutableState<TvView>) {
    // runCatching swallows the failure when the map has no entry for the view, or when the
    // requester cannot take focus. The back press then has no visible effect.
    runCatching { requesters.getValue(viewOf(current)).requestFocus() }
}

// Back press: closes the DJ detail first, then moves focus to the rail,
// then returns to the Listen view, and only then exits.
private fun onBack(
    onExit: () -> Unit,
    dj: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
    railFocused: androidx.compose.runtime.MutableState<Boolean>,
    requesters: Map<TvView, FocusRequester>,
    current: androidx.compose.runtime.MutableState<TvView>,
) {
    // Each press stops at the first matching branch. For example, with a DJ open on Schedule and
    // focus in the content pane, the first press closes the DJ, the second focuses the rail, the
    // third returns to Listen and the fourth exits. railFocused is kept up to date only by Rail's
    // onFocusChanged.
    when {
        djOf(dj) != null -> closeDj(dj, closeCount)
        railFocusedOf(railFocused).not() -> focusRail(requesters, current)
        viewOf(current) != TvView.Listen -> {
            setView(current, TvView.Listen)
            // Focus moves to the Listen rail entry, so railFocused stays true and the next press
            // reaches onExit.
            runCatching { requesters.getValue(TvView.Listen).requestFocus() }
        }
        else -> onExit()
    }
}

@Composable
private fun BoxScope.TvStage(
    state: AppState,
    player: AndroidRadioPlayer,
    playbackState: androidx.compose.runtime.State<PlaybackState>,
    hearts: TvHearts,
    requesters: Map<TvView, FocusRequester>,
    playFocus: FocusRequester,
    railFocused: androidx.compose.runtime.MutableState<Boolean>,
    contentFocus: FocusRequester,
    current: androidx.compose.runtime.MutableState<TvView>,
    dj: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
    ui: TvUi,
) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // hasFocus is true when any child of the rail holds focus. onSelect only swaps the view
        // and does not move focus.
        Rail(viewOf(current), playbackOf(playbackState), requesters, modifier = Modifier.onFocusChanged { setRailFocused(railFocused, it.hasFocus) }, onSelect = { setView(current, it) })

        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusRequester(contentFocus)
                .focusRestorer(if (viewOf(current) == TvView.Listen) playFocus else FocusRequester.Default),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each view places this banner itself. It renders only while state.error is non-null.
            val banner: @Composable () -> Unit = {
                if (state.error != null) ErrorBanner(onRefresh = { state.refresh() })
            }

            when (viewOf(current)) {
                TvView.Listen -> ListenView(
                    state = state,
                    playback = playbackOf(playbackState),
                    hearts = hearts,
                    playFocus = playFocus,
                    errorBanner = banner,
                    onPlay = { toggle(player, playbackState) },
                    onOpenDj = { openDj(dj, it) },
                    onShowSchedule = { setView(current, TvView.Schedule) },
                )
                TvView.Schedule -> ScheduleView(state = state, errorBanner = banner, onOpenDj = { openDj(dj, it) })
                TvView.Djs -> DjsView(state = state, errorBanner = banner, onOpenDj = { openDj(dj, it) })
                // Shout receives no error banner.
                TvView.Shout -> ShoutView(state = state)
            }
        }
    }

    // The clock is declared after the Row in the BoxScope, so it draws over the pane's top-right
    // corner.
    ClockText(Modifier.align(Alignment.TopEnd).padding(top = 20.dp, end = 32.dp))

    // Declared after the row and the clock, the detail overlays both. Its play action always calls
    // play rather than toggle.
    dj.value?.let { djName ->
        DjDetail(
            name = djName,
            state = state,
            playback = playbackOf(playbackState),
            onClose = { closeDj(dj, closeCount) },
            onPlay = { player.play() },
        )
    }

    // Ambient is drawn last, above everything else, whenever ui.ambient is set.
    if (ui.ambient) Ambient(state, playbackOf(playbackState))
}
