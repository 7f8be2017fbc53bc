/*
 * Validates and sends a studio message from Compose form state. The read helpers return each
 * MutableState's value. The submit routine checks the fields, saves the sender details through
 * AppGraph.prefs, then sends through AppGraph.api on the given scope. The send state also acts as
 * a guard against resubmission.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableState
import com.bririnor.app.AppGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readName(state: MutableState<String>): String = state.value

private fun readContact(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<String>): String = state.value

private fun readSendState(state: MutableState<SendState>): SendState = state.value

private fun readNote(state: MutableState<String>): String = state.value

// Validates the form, saves the sender details and sends the message in a coroutine.
private fun shoutViewSubmit(
    scope: CoroutineScope,
    sendState: MutableState<SendState>,
    name: MutableState<String>,
    message: MutableState<String>,
    note: MutableState<String>,
    contact: MutableState<String>,
) {
    // Ignoring submits while a send is in flight prevents duplicate messages.
    if (readSendState(sendState) == SendState.Sending) return
    if (readName(name).isBlank() || readMessage(message).isBlank()) {
        writeSendState(sendState, SendState.Failed)
        writeNote(
            note,
            if (readName(name).isBlank()) "Add your name first."
            else "Write a message first.",
        )
        return
    }
    // Name and contact are trimmed when saved but passed untrimmed to the send below.
    AppGraph.prefs.setSenderName(readName(name).trim())
    AppGraph.prefs.setSenderContact(readContact(contact).trim())
    writeSendState(sendState, SendState.Sending)
    writeNote(note, "")
    scope.launch {
        // A null result means success, and any other result is shown as the error text. A thrown
        // exception becomes a generic connection message.
        val error =
            try {
                AppGraph.api.sendStudioMessage(
                    readName(name),
                    readMessage(message),
                    readContact(contact),
                )
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation of the scope stop the coroutine instead of being
                // reported as a failed send.
                throw e
            } catch (e: Exception) {
                "Couldn't reach Harbor Wave FM. Check your connection."
            }
        if (error == null) {
            writeSendState(sendState, SendState.Sent)
            writeNote(note, "Sent! It's on the studio screen.")
            // Only the message is cleared, so name and contact stay filled for the next send.
            writeMessage(message, "")
        } else {
            writeSendState(sendState, SendState.Failed)
            writeNote(note, error)
        }
    }
}
