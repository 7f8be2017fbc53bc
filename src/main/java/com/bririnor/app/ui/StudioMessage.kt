package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririnor.app.AppGraph
import com.bririnor.app.data.StudioLimits
import com.bririnor.app.data.rethrowIfCancelled

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Form for sending a message to the studio via [AtomixApi.sendStudioMessage].
 * Name and contact are pre-filled from the saved prefs and written back as
 * they're edited.
 */
@Composable
fun StudioMessageSection(state: AppState) {
  // The scope is tied to this composable, so a send in flight, and its six-second confirmation
  // wait, is cancelled if the section leaves the composition.
  val scope = rememberCoroutineScope()
  val focus = LocalFocusManager.current
  val uriHandler = LocalUriHandler.current

  // Prefs are read only when this state is first remembered, so later changes made to prefs
  // elsewhere don't reach these fields until the section is recreated.
  var senderName by remember { mutableStateOf(AppGraph.prefs.senderName) }
  var senderContact by remember { mutableStateOf(AppGraph.prefs.senderContact) }
  var message by remember { mutableStateOf("") }
  // sendState drives the button label, whether the button can be pressed, and which status line
  // shows below it: it moves from Idle to Sending, then to Sent or Failed, and Sent falls back to
  // Idle.
  var sendState by remember { mutableStateOf(SendState.Idle) }
  // Holds the text shown only while sendState is Failed, and it is cleared at the start of each
  // send.
  var errorText by remember { mutableStateOf<String?>(null) }

  val nowPlaying = state.nowPlaying
  // The DJ is named only when something is playing, it is live and a DJ name exists. Every other
  // case, including nothing playing, falls back to the generic label.
  val messageTo = if (nowPlaying != null && nowPlaying.isLive && nowPlaying.djName != null) {
    "${nowPlaying.djName} (on air)"
  } else "The studio"
  // The contact is optional and not checked. A name or message of only whitespace keeps the button
  // disabled, and the Sending check stops another tap while a request is outstanding.
  val canSend = senderName.isNotBlank() && message.isNotBlank() && sendState != SendState.Sending

  Column {
    DisplayStack(
      "Shout" to Locked.cream,
      "the studio" to Locked.blue,
      size = 58.sp,
    )
    Spacer(Modifier.height(10.dp))
    Text(
      "Shout-outs, requests, or just to say you're locked in. It goes straight to the studio.",
      color = Locked.muted, fontSize = 16.sp,
    )
    Spacer(Modifier.height(20.dp))

    val slipShape = RoundedCornerShape(10.dp)
    // Rotation comes before shadow and clip, so the whole slip, shadow included, is drawn tilted
    // by one degree.
    Column(
      modifier = Modifier
        .rotate(-1f)
        .shadow(elevation = 24.dp, shape = slipShape)
        .clip(slipShape)
        .background(Locked.blue),
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Mono("Request slip", size = 12.sp, color = Locked.ink, bold = true)
        Mono("To: $messageTo", size = 12.sp, color = Locked.ink, bold = true)
      }
      DashedDivider(thickness = 3.dp)

      Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        SlipField(
          label = "Your name",
          value = senderName,
          onChange = {
            if (it.length <= StudioLimits.NAME) {
              // An edit that would push the name past 80 characters is dropped whole, not
              // truncated. With 79 characters in the field, pasting five more leaves the field at
              // 79.
              senderName = it
              // The trimmed value is saved while the field keeps the untrimmed text, and the
              // untrimmed text is what gets sent.
              AppGraph.prefs.senderName = it.trim()
            }
          },
          placeholder = "",
          singleLine = true,
          imeAction = ImeAction.Next,
          capitalization = KeyboardCapitalization.Words,
        )
        SlipField(
          label = "Phone or @handle (optional)",
          value = senderContact,
          onChange = {
            if (it.length <= StudioLimits.CONTACT) {
              senderContact = it
              // The same keep-or-drop rule as the name applies here, with a 40-character cap.
              AppGraph.prefs.senderContact = it.trim()
            }
          },
          placeholder = "So the DJ knows it's you",
          singleLine = true,
          imeAction = ImeAction.Next,
          capitalization = KeyboardCapitalization.None,
        )
        Mono(
          "Your name and this go with your messages, hearts and locked-ins. The DJs see them.",
          size = 11.sp,
          color = Locked.ink,
        )
        // The message is capped at 2000 characters and is never written to prefs, so it lasts only
        // as long as this composable's remembered state.
        SlipField(
          label = "Message",
          value = message,
          onChange = { if (it.length <= StudioLimits.MESSAGE) message = it },
          placeholder = "Big up everyone locked in…",
          singleLine = false,
          imeAction = ImeAction.Default,
          capitalization = KeyboardCapitalization.Sentences,
        )

        // Alpha only dims the button, and clickable(enabled = canSend) is what actually blocks
        // taps.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .alpha(if (canSend) 1f else 0.45f)
            .clip(RoundedCornerShape(8.dp))
            .background(Locked.ink)
            .clickable(enabled = canSend) {
              // Focus is cleared first so the keyboard closes before the status text appears.
              focus.clearFocus()
              // State changes before the coroutine launches, so the next recomposition disables
              // the button and shows the Sending label while the request is outstanding.
              sendState = SendState.Sending
              errorText = null
              scope.launch {
                val error = try {
                  // A non-null return is treated as an error message to show, and null is treated
                  // as success. A thrown exception is replaced by the fixed connection message
                  // below.
                  AppGraph.api.sendStudioMessage(senderName, message, senderContact)
                } catch (e: Throwable) {
                  rethrowIfCancelled(e)
                  "Couldn't reach Atomix Radio. Check your connection and try again."
                }
                if (error != null) {
                  errorText = error
                  sendState = SendState.Failed
                } else {
                  // Only the message is cleared on success, and the name and contact stay for the
                  // next send.
                  message = ""
                  sendState = SendState.Sent
                  // Drop the confirmation after a while unless a new send has started.
                  delay(6_000)
                  if (sendState == SendState.Sent) sendState = SendState.Idle
                }
              }
            }
            .padding(vertical = 15.dp),
          contentAlignment = Alignment.Center,
        ) {
          Display(
            text = if (sendState == SendState.Sending) "Sending…" else "Send it",
            size = 24.sp, color = Locked.cream,
          )
        }

        // Idle and Sending show no status line, because the button label already shows Sending.
        when (sendState) {
          SendState.Sent -> Text(
            "Sent! Thanks for getting in touch. Keep it locked.",
            color = Locked.ink, fontWeight = FontWeight.SemiBold,
          )

          // errorText is always set just before Failed, so the empty fallback only satisfies the
          // nullable type.
          SendState.Failed -> Text(
            errorText ?: "",
            color = Color(0xFF8A1C12),
            fontWeight = FontWeight.SemiBold,
          )

          else -> Unit
        }
      }
    }

    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Mono("Or WhatsApp ", size = 13.sp, color = Locked.cream)
      val fonts = LocalFonts.current
      Text(
        text = StudioLimits.WHATSAPP_DISPLAY,
        color = Locked.cream,
        style = TextStyle(
          fontSize = 13.sp,
          fontFamily = fonts.mono,
          textDecoration = TextDecoration.Underline,
        ),
        modifier = Modifier
          .clickable {
            // Any failure to open the link, for example when no app handles it, is caught and
            // ignored, so the tap simply does nothing.
            try {
              uriHandler.openUri(StudioLimits.WHATSAPP_URL)
            } catch (_: Throwable) { }
          }
          .padding(vertical = 8.dp),
      )
    }
  }
}

/**
 * Draws one labelled text field on the slip. The caller owns the value and decides in onChange
 * whether to accept each edit, which is how the length caps above work.
 */
@Composable
private fun SlipField(
  label: String,
  value: String,
  placeholder: String,
  onChange: (String) -> Unit,
  singleLine: Boolean,
  imeAction: ImeAction,
  capitalization: KeyboardCapitalization,
) {
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Mono(label, size = 13.sp, color = Locked.ink, bold = true)
    val fonts = LocalFonts.current
    BasicTextField(
      value = value,
      onValueChange = onChange,
      singleLine = singleLine,
      minLines = if (singleLine) 1 else 3,
      maxLines = if (singleLine) 1 else 8,
      textStyle = TextStyle(
        color = Locked.ink,
        fontSize = 17.sp,
        fontFamily = fonts.body,
      ),
      keyboardOptions = KeyboardOptions(
        capitalization = capitalization,
        imeAction = imeAction,
      ),
      decorationBox = { inner ->
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(Locked.cream, RoundedCornerShape(6.dp))
            .border(2.dp, Locked.ink, RoundedCornerShape(6.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          // The placeholder disappears as soon as any character is typed, and an empty placeholder
          // draws nothing.
          if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(placeholder, color = Color(0xFF6E6862), fontSize = 17.sp)
          }
          // inner() is drawn after the placeholder, so the cursor and typed text sit on top of it
          // inside the same bordered box.
          inner()
        }
      },
      cursorBrush = SolidColor(Locked.ink),
    )
  }
}

/** The four stages of a send, carrying no data. */
private enum class SendState { Idle, Sending, Sent, Failed }
