/*
 * Renders the DJ card for one lazy grid cell, looking the DJ up by its index in items.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.bririnor.app.data.Dj
import com.bririnor.app.ui.AppState

import kotlin.Unit

private class DjsViewItem(private val items: List<Dj>, private val state: AppState, private val openDj: (String) -> Unit) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val dj = items[index]
        // A click passes only the DJ's id, not the whole DJ, to openDj.
        DjCard(dj, state) { openDj(dj.id) }
    }
}
