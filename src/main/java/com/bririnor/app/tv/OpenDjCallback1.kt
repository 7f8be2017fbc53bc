/*
 * Opens a DJ's detail by storing that DJ's id in the shared detail state.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableState

private class OpenDjCallback1(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}
