/*
 * Opens a DJ's detail by putting the chosen DJ's id into the detail state.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableState

private class OpenDjCallback3(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}
