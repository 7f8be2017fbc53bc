/*
 * Lists the states of sending a heart, keeping a note on success or failure.
 */
package com.bririnor.app.tv

private sealed interface HeartUi {
    data object Idle    : HeartUi
    data object Sending : HeartUi
    data class  Sent(val note: String) : HeartUi
    data class  Failed(val note: String) : HeartUi
}
