/*
 * Normalizes contact text: trimmed, capped at 40 characters, blank becomes null.
 */
package com.bririnor.app.data

internal fun String?.cleanContact(): String? = this?.trim()?.take(40)?.ifEmpty { null }
