/*
 * Closes the DJ detail by clearing its id and incrementing the restoreMain counter.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class CloseDjCallback(private val detailId: MutableState<String?>, private val restoreMain: MutableIntState) : () -> Unit {
    override fun invoke() {
        detailId.value = null
        // Incrementing yields a fresh value on each close, so even repeated closes change this
        // state.
        restoreMain.intValue += 1
    }
}
