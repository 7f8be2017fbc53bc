/*
 * A text field for TV remotes that keeps D-pad focus and text editing apart. An outer TvFocusable
 * holds the navigable focus, and clicking it enters edit mode: focus moves to the inner
 * BasicTextField and the soft keyboard is shown. The local finish() reverses this. The `editing`
 * flag is shared by the click handler, finish(), the ring colours, the inner field's canFocus rule
 * and its key handler, so each of them sees the same mode.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.LocalFonts

/**
 * Every edit is cut to the first maxChars characters, so with maxChars 20 a 25-character paste
 * keeps 20, and a zero limit always yields an empty string. `requester` is owned by the caller and
 * is where focus returns after editing, while up and down are passed through to TvFocusable.
 */
@Composable
private fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    maxChars: Int,
    requester: FocusRequester,
    up: FocusRequester? = null,
    down: FocusRequester? = null,
    multiline: Boolean = false,
) {
    // Starts false on each new composition, so the field opens in navigation mode, not edit mode.
    var editing by remember { mutableStateOf(false) }
    // Internal to this field and separate from the caller's `requester`, so the outer focusable
    // and the inner text field can be targeted independently.
    val fieldRequester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Leaves edit mode: hides the IME and hands focus back to the outer focusable.
    fun finish() {
        // Cleared before focus is requested back, so canFocus is already false when the outer
        // focusable takes focus.
        editing = false
        controller?.hide()
        requester.requestFocus()
    }

    // The click sets `editing` before requesting inner focus, so the canFocus rule allows the
    // move.
    TvFocusable(
        requester = requester,
        up = up,
        down = down,
        onClick = {
            editing = true
            fieldRequester.requestFocus()
            controller?.show()
        },
    ) { focused ->
        val shape = RoundedCornerShape(5.dp)
        // Outer ring: pink while editing, ink while D-pad focused.
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    when {
                        // `editing` is tested first, so a field that is both editing and focused
                        // shows the editing colours.
                        editing -> Locked.pink
                        focused -> Locked.ink
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(7.dp),
                )
                .padding(2.5.dp)
                .background(
                    when {
                        editing -> Color.White
                        focused -> Locked.cream
                        else -> Color.White.copy(alpha = 0.35f)
                    },
                    shape,
                )
                .border(1.5.dp, Locked.ink, shape)
                .height(if (multiline) 80.dp else 32.dp),
        ) {
            // In multiline mode the IME action is Default, so onDone does not end editing. A
            // hardware Enter is still caught by the key handler below, which ends editing instead
            // of inserting a newline.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxChars)) },
                singleLine = !multiline,
                keyboardOptions = KeyboardOptions(
                    capitalization = if (multiline) KeyboardCapitalization.Sentences
                    else KeyboardCapitalization.Words,
                    imeAction = if (multiline) ImeAction.Default else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { finish() }),
                textStyle = TextStyle(
                    color = Locked.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LocalFonts.current.body,
                ),
                cursorBrush = SolidColor(Locked.ink),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 9.dp, vertical = 6.dp)
                    .focusRequester(fieldRequester)
                    // Only takes focus while editing, so D-pad navigation skips the inner field.
                    .focusProperties { canFocus = editing }
                    // Enter/Escape leave edit mode and are consumed; up/down leave it and
                    // let the key move focus on.
                    .onPreviewKeyEvent { event ->
                        val isEnterOrEscape = event.key == Key.Enter || event.key == Key.Escape
                        when {
                            // Ends editing on key-down and consumes the event, so it is not
                            // handled anywhere else.
                            event.type == KeyEventType.KeyDown && isEnterOrEscape -> {
                                finish()
                                true
                            }
                            // Returns false after finish(), so the same up or down press still
                            // continues to focus handling once focus is back on the outer
                            // focusable.
                            event.type == KeyEventType.KeyDown &&
                                (event.key == Key.DirectionUp || event.key == Key.DirectionDown) -> {
                                finish()
                                false
                            }
                            else -> isEnterOrEscape
                        }
                    },
            )
        }
    }
}
