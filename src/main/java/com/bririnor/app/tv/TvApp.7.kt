/*
 * Shows the DJ roster on the TV screen: a banner and heading, then either a placeholder message or
 * a six-column grid of DJ cards built from `state.djs`. Selecting a card passes that DJ's id to
 * `openDj`. Pressing right on a card in the last column moves focus to the DJs tab's focus
 * requester held in `state.tabFocus`.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Locked

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun DjsView(state: AppState, banner: @Composable () -> Unit, openDj: (String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(start = 26.dp, top = 28.dp, end = 26.dp)) {
        // The 10 dp horizontal padding matches the grid's 10 dp start and end content padding, so
        // the heading lines up with the first and last card columns.
        Column(Modifier.padding(horizontal = 10.dp)) {
            banner()
            Heading("// The residents", "Meet the DJs")
        }
        // An empty list shows "Loading the DJs…" while `state.loading` is true, and "No DJs to
        // show." otherwise.
        if (state.djs.isEmpty()) {
            Text(if (state.loading) "Loading the DJs…" else "No DJs to show.",
                color = Locked.muted, fontSize = 15.sp,
                modifier = Modifier.padding(start = 10.dp, top = 30.dp))
        } else {
            // The same `cols` value sets the grid width and the right-edge test, so the two always
            // agree on which cards sit in the last column.
            val cols = 6
            // `weight(1f)` lets the grid fill the height left below the heading and scroll within
            // it.
            LazyVerticalGrid(columns = GridCells.Fixed(cols),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(17.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each item is keyed by `dj.id`, so ids must be unique within the list. The
                // right-edge test uses the item's list index: index 5 gives (5+1)%6 == 0, so it is
                // on the edge, and index 6 gives 7%6 == 1, so it is not.
                items(state.djs, key = { it.id }) { dj ->
                    val rightEdge = (state.djs.indexOf(dj) + 1) % cols == 0
                    Surface(onClick = { openDj(dj.id) }, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
                        // Right on the last column moves focus back to the DJs tab
                        modifier = Modifier.onKeyEvent { ev ->
                            if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionRight && rightEdge) {
                                // If `tabFocus` has no entry at `Tab.DJS.ordinal`, no focus
                                // request is made. The key is still consumed, so focus stays on
                                // the card.
                                state.tabFocus.getOrNull(Tab.DJS.ordinal)?.requestFocus(); true
                            } else false
                        },
                        colors = ClickableSurfaceDefaults.colors(containerColor = Locked.panel, focusedContainerColor = Locked.panel, contentColor = Locked.fg, focusedContentColor = Locked.violet),
                        border = ClickableSurfaceDefaults.border(focusedBorder = Border(androidx.compose.foundation.BorderStroke(2.dp, Locked.violet)))) {
                        Column(Modifier.fillMaxWidth().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // A 74 dp circle behind a 68 dp circle leaves a 3 dp ring on each side
                            // as the avatar frame.
                            Box(Modifier.size(74.dp).clip(CircleShape).background(Locked.raised), Alignment.Center) {
                                Box(Modifier.size(68.dp).clip(CircleShape).background(Locked.raised1), Alignment.Center) {
                                }
                            }
                            Spacer(Modifier.height(7.dp))
                            // The name and genre are each cut to one line with an ellipsis, which
                            // keeps the card heights even across a grid row.
                            Text(dj.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp))
                            Text(dj.genre, color = Locked.violet, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
