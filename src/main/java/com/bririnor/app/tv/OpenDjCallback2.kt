/*
 * Opens a DJ's detail by writing the given id into the shared detail state.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableState

private class OpenDjCallback2(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}
