/*
 * A text field for TV remotes that stays read-only until its outer focusable is clicked. Clicking
 * sets the editing flag, which makes the inner field writable and starts an effect that moves
 * focus into it and shows the soft keyboard. Back key-up or the Done action calls finish to
 * reverse this. The editing flag is the only state the pieces share: it drives readOnly, gates the
 * key handler and keys the effect.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.ui.Locked

@Composable
private fun TvTextField(label: String, optional: Boolean, value: String,
        onValueChange: (String) -> Unit, max: Int, multiLine: Boolean) {
    val editing = remember { mutableStateOf(false) }
    // Two requesters: fieldFocus targets the outer TvFocusable, inputFocus the inner
    // BasicTextField, so focus can move between them when edit mode starts and ends.
    val fieldFocus = remember { FocusRequester() }
    val inputFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Leaves edit mode: hides the keyboard and returns focus to the outer focusable.
    fun finish() {
        keyboard?.hide()
        // FocusRequester.requestFocus throws if the requester is not attached to a node yet, so
        // runCatching drops that failure instead of crashing.
        runCatching { fieldFocus.requestFocus() }
        editing.value = false
    }

    // Keyed on editing, so this re-runs on each toggle; it acts only on true, after recomposition
    // has already made the field writable.
    LaunchedEffect(editing.value) {
        if (editing.value) {
            runCatching { inputFocus.requestFocus() }
            keyboard?.show()
        }
    }

    Column(Modifier.padding(top = 9.dp)) {
        Row {
            TvMono(label, 9.sp, Locked.ink, bold = true)
            if (optional) TvMono(" (optional)", 9.sp, Locked.ink)
        }
        Spacer(Modifier.height(4.dp))
        TvFocusable(
            focusRequester = fieldFocus,
            onClick = { editing.value = true },
        ) { focused ->
            Box(
                Modifier.fillMaxWidth()
                    .border(BorderStroke(2.dp, if (focused) Locked.ink else Locked.inkMuted)),
            ) {
                // An edit that would make the text longer than max is dropped whole, not cut down:
                // with max 10, pasting so the text reaches 12 characters leaves the value
                // unchanged. Done is offered only for single-line fields; multi-line Enter uses
                // the default action.
                BasicTextField(
                    value = value,
                    onValueChange = { if (it.length <= max) onValueChange(it) },
                    readOnly = !editing.value,
                    singleLine = !multiLine,
                    textStyle = TextStyle(color = Locked.ink, fontFamily = FontFamily.Monospace, fontSize = 9.sp),
                    keyboardOptions = KeyboardOptions(imeAction = if (multiLine) ImeAction.Default else ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finish() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(5.dp)
                        .focusRequester(inputFocus)
                        .onPreviewKeyEvent { e ->
                            if (!editing.value) return@onPreviewKeyEvent false
                            // Back acts only on key-up and returns true to consume it, so it ends
                            // editing instead of also leaving the screen; when not editing, the
                            // handler returns false and Back passes on.
                            if (e.key == Key.Back && e.type == KeyEventType.KeyUp) {
                                finish()
                                true
                            } else {
                                false
                            }
                        },
                )

                // The hint is drawn over the empty field in the same Box and shows only while the
                // value is empty.
                if (value.isEmpty()) {
                    TvMono(if (focused) "Focused" else "Press Enter to edit",
                        8.sp, Locked.inkMuted,
                        modifier = Modifier.padding(start = 5.dp, top = 8.dp))
                }
            }
        }
        // The counter appears only for multi-line fields, for example "12 / 200".
        if (multiLine) {
            TvMono("${value.length} / $max", 8.sp, Locked.inkMuted,
                modifier = Modifier.align(Alignment.End).padding(top = 3.dp))
        }
    }
}
