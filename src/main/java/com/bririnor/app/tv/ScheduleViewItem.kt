/*
 * Renders one schedule entry in a lazy list: a dashed divider when needed, then a show row that
 * opens the show's DJ profile when clicked.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.bririnor.app.data.Show
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.DashedDivider
import com.bririnor.app.ui.Locked

import kotlin.Unit

private class ScheduleViewItem(private val items: List<Show>, private val state: AppState, private val openDj: (String) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val show = items[index]

        // Dividers go only between rows, so index 0 gets none and n rows get n-1 dividers.
        if (index > 0) {
            DashedDivider(Locked.ink.copy(alpha = .35f), thickness = 1.5.dp)
        }

        // The row receives the app state's current time along with the show.
        ShowRow(
            show = show,
            now = state.now,
            onClick = { openDj(show.djProfileId) },
        )
    }
}
