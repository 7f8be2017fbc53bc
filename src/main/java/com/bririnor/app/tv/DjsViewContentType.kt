/*
 * Adapts a per-DJ content-type function to an index lookup; an index outside the list throws.
 */
package com.bririnor.app.tv

import com.bririnor.app.data.Dj

private class DjsViewContentType(private val contentType: (Dj) -> Any?, private val items: List<Dj>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
