/*
 * Consumes Back and Escape for a TV text field and ends editing on their key-up through
 * tvTextFieldFinish. Because the handler is itself a (KeyEvent) -> Boolean, it can be passed
 * straight in as a key callback.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Traps Back and Escape in the TV text fields: both are consumed, and the edit is
 * finished via [tvTextFieldFinish] on key-up.
 */
internal class TvTextFieldKeyHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val boxReq: FocusRequester,
    private val editing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    fun handle(event: KeyEvent): Boolean {
        // Returning false for any other key lets the text field handle it normally.
        if (event.key != Key.Back && event.key != Key.Escape) return false
        // Key-down is consumed but ignored, so finishing runs once per press, on release.
        if (event.type == KeyEventType.KeyUp) {
            tvTextFieldFinish(keyboard, boxReq, editing)
        }
        return true
    }
}

/**
 * Ends an edit: hides the soft keyboard, hands focus back to the field's outer box and clears the
 * editing flag. requestFocus throws while the box is not attached yet; runCatching drops that.
 */
private fun tvTextFieldFinish(keyboard: SoftwareKeyboardController?, boxReq: FocusRequester, editing: MutableState<Boolean>) {
    keyboard?.hide()
    runCatching { boxReq.requestFocus() }
    editing.value = false
}
