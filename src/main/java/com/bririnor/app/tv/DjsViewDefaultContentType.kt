/*
 * Content-type function that gives every DJ item the same null type.
 */
package com.bririnor.app.tv

import com.bririnor.app.data.Dj

private object DjsViewDefaultContentType : (Dj) -> Any? {
    override fun invoke(item: Dj): Any? = null
}
