/*
 * Tracks a heart send as idle, in flight, or finished with a note.
 */
package com.bririnor.app.ui

private sealed interface HeartState {
    data object Idle : HeartState
    data object Sending : HeartState
    data class Sent(val note: String) : HeartState
    data class Failed(val note: String) : HeartState
}
