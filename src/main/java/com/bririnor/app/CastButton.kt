/*
 * The header's Cast button. Tapping it connects the Cast receiver through the shared
 * CastContext's session manager (RadioService then hands playback to its CastPlayer); tapping it
 * again ends the Cast session. The icon and description follow the session manager.
 */
package com.bririnor.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bririnor.app.ui.Locked
import com.google.android.gms.cast.CastReceiver
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

@Composable
fun CastButton(modifier: Modifier) {
    val manager = remember { CastContext.getSharedInstance()?.sessionManager }
    var connected by remember { mutableStateOf(manager?.currentCastSession?.isConnected == true) }
    DisposableEffect(manager) {
        val listener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(session: CastSession, sessionId: String) { connected = true }
            override fun onSessionEnded(session: CastSession, error: Int) { connected = false }
        }
        manager?.addSessionManagerListener(listener, CastSession::class.java)
        onDispose { manager?.removeSessionManagerListener(listener, CastSession::class.java) }
    }
    IconButton(
        onClick = {
            if (manager?.currentCastSession?.isConnected == true) manager.endCurrentSession(true)
            else manager?.startSession(CastReceiver)
        },
        modifier = modifier,
    ) {
        Icon(
            imageVector = if (connected) Icons.Filled.CastConnected else Icons.Filled.Cast,
            contentDescription = if (connected) "Stop casting" else "Cast",
            tint = Locked.cream,
        )
    }
}
