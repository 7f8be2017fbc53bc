/*
 * Maps a grid index to the key of the DJ at that index.
 */
package com.bririnor.app.tv

import com.bririnor.app.data.Dj

private class DjsViewKey(private val key: (Dj) -> Any, private val items: List<Dj>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
