/*
 * Gives every schedule row the same null content type.
 */
package com.bririnor.app.tv

import com.bririnor.app.data.Show

private class ScheduleViewDefaultContentType(private val items: List<Show>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an index outside the list.
        items[index]
        return null
    }
}
