/*
 * Adapts a per-DJ span function to the index-based form a lazy grid calls, looking up the DJ at
 * each index first.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.bririnor.app.data.Dj

private class DjsViewSpan(private val span: (LazyGridItemSpanScope, Dj) -> GridItemSpan, private val items: List<Dj>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
