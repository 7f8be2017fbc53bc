/*
 * Builds each schedule row's key from both its index and its show, using the supplied key
 * function.
 */
package com.bririnor.app.tv

import com.bririnor.app.data.Show

private class ScheduleViewKey(private val key: (Int, Show) -> Any, private val items: List<Show>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
