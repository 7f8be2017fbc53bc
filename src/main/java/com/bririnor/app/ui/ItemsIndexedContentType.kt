/*
 * Reads the item at each index but returns null for every one.
 */
package com.bririnor.app.ui

private class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
