/*
 * Draws one grid cell as a DJ sticker. It casts the item at the index to Dj, asks AppState for
 * that DJ's next show, and checks the favourites set for the DJ's id. The sticker's taps go back
 * to AppState. Reading favs.value inside composition makes the cell recompose when the set
 * changes.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bririnor.app.data.Dj

private class ItemsIndexedItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val favs: State<Set<String>>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything that is not a Dj.
        val dj = items[i] as Dj
        val show = state.nextShowFor(dj)
        val isFav = favs.value.contains(dj.id)
        DjSticker(
            dj = dj,
            show = show,
            isFav = isFav,
            tilt = TILTS[i % TILTS.size],
            state = state,
            onToggleFav = { state.toggleFavourite(dj.id) },
            onTap = { state.openDj(dj.id) },
        )
    }
}
