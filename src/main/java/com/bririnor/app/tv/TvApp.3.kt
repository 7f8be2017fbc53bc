/*
 * Builds the TV screen's side rail, a fixed-width column where moving focus switches views and
 * whose foot shows the current playback state. The caller passes the current view, the playback
 * state and one FocusRequester per view, and gets selections back through onSelect.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.PlaybackState
import com.bririnor.app.R
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.EqBars
import com.bririnor.app.ui.Locked

// Side rail of the TV screen: the mast, the station name, the navigation
// items and the now-playing status.
@Composable
private fun Rail(
    view: TvView,
    playback: PlaybackState,
    railFocus: Map<TvView, FocusRequester>,
    modifier: Modifier,
    onSelect: (TvView) -> Unit,
) {
    // The rail is a fixed 120dp wide. The inner column takes weight 1f, so it fills everything
    // except the 1.5dp divider drawn after it.
    Row(modifier = modifier.width(120.dp).fillMaxHeight()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color(0xFF0D0C0C))
                .padding(top = 24.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.tv_mast),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.height(7.dp))
            Row {
                Display("Nebula", 15.sp, color = Locked.cream)
                Display(".example", 15.sp, color = Locked.lilac)
            }
            Spacer(Modifier.height(22.dp))
            // Focus returns to the selected view's item when the rail is re-entered.
            Column(
                modifier = Modifier.focusRestorer(railFocus.getValue(view)),
                horizontalAlignment = Alignment.Start,
            ) {
                // railFocus must hold a requester for every TvView entry. getValue throws
                // NoSuchElementException on a missing key, here and in the focusRestorer above.
                for (v in TvView.entries) {
                    // Selection follows focus: landing on an item calls onSelect for it, with no
                    // click needed. Only the item equal to the current view gets selected = true.
                    NavItem(
                        view = v,
                        selected = v == view,
                        requester = railFocus.getValue(v),
                        onFocused = { onSelect(v) },
                    )
                }
            }

            // This weighted spacer takes up all leftover height, which pins the status block to
            // the bottom of the rail whatever the item count.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // EqBars gets live = true only while playback is Playing; Idle, Buffering and
                // Error all pass false.
                EqBars(live = playback == PlaybackState.Playing, color = Locked.lilac)
                Spacer(Modifier.height(6.dp))
                // The when is used as a value, so it must cover every PlaybackState. A new state
                // will not compile until it gets a label here.
                val status = when (playback) {
                    PlaybackState.Idle -> "Stopped"
                    PlaybackState.Buffering -> "Tuning in…"
                    PlaybackState.Playing -> "Playing"
                    PlaybackState.Error -> "Can't connect"
                }
                TvMono(status, 9.sp, color = Locked.cream, bold = true)
                TvMono("Nebula Station", 9.sp, color = Locked.muted)
                Spacer(Modifier.height(9.dp))
                // lines = 2 matches the single explicit line break in this hint.
                TvMono("⏯ on the remote\nto play or stop", 7.sp, color = Locked.inkMuted, lines = 2)
            }
        }
        // A thin divider along the rail's right edge.
        Box(Modifier.width(1.5.dp).fillMaxHeight().background(Locked.line))
    }
}
