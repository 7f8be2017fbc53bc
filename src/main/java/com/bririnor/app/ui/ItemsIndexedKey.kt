/*
 * Turns a two-argument key function into one that takes only an index, by reading that index's
 * item from the list.
 */
package com.bririnor.app.ui

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
