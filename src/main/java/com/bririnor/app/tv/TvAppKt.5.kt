/*
 * Builds pieces of the TV schedule screen: a lazy-list section showing one day's shows, and a
 * focusable day chip. selectDay writes a chosen index into a MutableIntState that the caller owns.
 * DayChip only reports focus through onFocused and never changes the selection itself. Its look
 * depends on both the focus state and the selected flag.
 */
package com.bririnor.app.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.data.Show
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.dayLong
import kotlinx.datetime.LocalDate

// Selects the day chip at the given index.
private fun selectDay(index: Int, selectedDay: MutableIntState) {
    // No range check is done here, so the caller must pass an index that is valid for its own day
    // list.
    selectedDay.intValue = index
}

// Schedule list for one day: a heading with a rule, a placeholder when empty, then the shows.
private fun LazyListScope.scheduleList(
    shows: List<Show>,
    date: LocalDate,
    state: AppState,
    onShow: (Show) -> Unit,
) {
    // The heading and its 3dp rule share one item, so they always scroll together as a single
    // unit.
    item {
        Display(dayLong(date), 23.sp, color = Locked.ink)
        Box(
            Modifier
                .padding(top = 7.dp, bottom = 3.dp)
                .fillMaxWidth()
                .height(3.dp)
                .background(Locked.ink)
        )
    }
    // When the list is empty, the placeholder text depends on state.loading: true shows the
    // loading line, false shows the no-shows message.
    if (shows.isEmpty()) {
        item {
            Text(
                if (state.loading) "Loading the lineup\u2026"
                else "No shows booked yet. The Atomix mix keeps the music going.",
                Modifier.padding(vertical = 17.dp),
                color = Locked.inkMuted,
                fontSize = 14.sp,
            )
        }
    }
    // Rows are keyed by show id so each row keeps its identity when the list changes. Ids must be
    // unique, because LazyList rejects duplicate keys.
    itemsIndexed(shows, key = { _, s -> s.id }) { _, show ->
        ShowRow(show, state, onShow)
    }
}

@Composable
private fun DayChip(label: String, selected: Boolean, requester: FocusRequester, onFocused: () -> Unit) =
    TvFocusable(requester = requester, onFocused = onFocused) { focused ->
        // Grows slightly while focused.
        val scale by animateFloatAsState(if (focused) 1.08f else 1f)
        // The same shape is passed to background and border, so their rounded corners line up.
        val shape = RoundedCornerShape(5.dp)
        // Text is ink whenever the chip is focused or selected, so it contrasts with the lilac or
        // cream fill. graphicsLayer scales only the drawing, not the layout, so neighbouring chips
        // do not shift at 1.08.
        TvMono(
            label, 11.sp, if (focused || selected) Locked.ink else Locked.cream,
            Modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .background(
                    when {
                        // Focus wins over selection. A chip that is both focused and selected
                        // turns lilac, not cream.
                        focused -> Locked.lilac
                        selected -> Locked.cream
                        else -> Color.Transparent
                    }, shape
                )
                .border(1.5.dp, if (focused || selected) Locked.cream else Locked.line, shape)
                .padding(horizontal = 11.dp, vertical = 7.dp),
            bold = selected,
        )
    }
