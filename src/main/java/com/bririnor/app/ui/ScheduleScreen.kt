/*
 * Shows a two-week lineup: a horizontal strip of day chips starting today, and a card listing the
 * shows whose start falls on the chosen day. Everything is read from AppState: the clock, the
 * schedule, the favourites flow, and the error and loading flags. Only the selected day is kept
 * locally. Tapping a chip changes that day, which filters the schedule again. Each row hands
 * favourite toggling and DJ opening back to AppState.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus

@Composable
fun ScheduleScreen(state: AppState) {
    // collectAsState recomposes the screen whenever favourites change, so every row's favourite
    // mark stays current.
    val fav by state.prefs.favourites.collectAsState()
    val today = localDate(state.now)
    // Two weeks of selectable days, starting today.
    val days = remember(today) { (0 until 14).map { today.plus(DatePeriod(days = it)) } }
    // Keyed on today, so when the date rolls over the selection resets to the new today instead of
    // pointing at a day that has left the strip.
    var selectedDay by remember(today) { mutableStateOf(today) }
    // Matches on the start's calendar date only, so a show starting at 23:30 appears under that
    // day alone, even if it runs past midnight.
    val shows = state.schedule.filter { localDate(it.start) == selectedDay }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                // The banner and its spacing appear only while an error is set.
                state.error?.let { ErrorBanner(it); Spacer(Modifier.height(16.dp)) }
                SectionHeading("The lineup", "Who's on")
                Spacer(Modifier.height(4.dp))
                Text("All times in your phone's timezone.", color = Locked.muted, fontSize = 14.sp)
            }
        }

        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(days) { day ->
                    val selected = day == selectedDay
                    val shape = RoundedCornerShape(6.dp)
                    // Today's chip reads "Today" and the other thirteen use dayShort.
                    val label = if (day == today) "Today" else dayShort(day)
                    // The clip comes before the background and clickable, so both the fill and the
                    // touch area follow the rounded shape.
                    Box(
                        Modifier.clip(shape)
                            .then(
                                if (selected) Modifier.background(Locked.cream)
                                else Modifier.border(2.dp, Locked.line, shape)
                            )
                            .clickable { selectedDay = day }
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        // The text colour flips with the fill, so the label stays readable on both
                        // the filled and the outlined chip.
                        Mono(label, color = if (selected) Locked.ink else Locked.cream,
                            size = 13.sp, bold = selected)
                    }
                }
            }
        }

        item {
            CreamCard(modifier = Modifier.padding(horizontal = 20.dp)) {
                Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Display(dayLong(selectedDay), size = 30.sp, color = Locked.ink)
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.fillMaxWidth().height(4.dp).background(Locked.ink))
                }
                // An empty day reads as loading while a fetch is pending, and otherwise as having
                // no bookings.
                if (shows.isEmpty()) {
                    Text(
                        if (state.loading) "Loading the lineup…"
                        else "No shows booked yet. The Atomix mix keeps the music going.",
                        modifier = Modifier.padding(vertical = 20.dp),
                        color = Locked.inkMuted, fontSize = 16.sp,
                    )
                }
                // A divider goes before every row but the first, so three shows get two dividers.
                shows.forEachIndexed { index, show ->
                    if (index > 0) DashedDivider()
                    // Favourites are keyed by djKey, so toggling one row marks every show with
                    // that key. onOpenDj is null when the show has no profile id.
                    ShowRow(
                        show = show, now = state.now, favourite = show.djKey in fav,
                        onToggleFavourite = { state.toggleFavourite(show.djKey) },
                        onOpenDj = show.djProfileId?.let { { state.openDj(it) } },
                    )
                }
            }
        }
    }
}
