/*
 * Stand-in for com.google.android.gms.cast.framework (Google Cast): CastContext, its
 * SessionManager, CastSession and SessionManagerListener, with only the members the app calls.
 * Where the real framework finds receivers through the MediaRouter, SessionManager.startSession
 * connects the stand-in CastReceiver. One CastContext per application. Not the real library.
 */
package com.google.android.gms.cast.framework

import android.app.Application
import android.content.Context
import com.google.android.gms.cast.CastReceiver
import java.util.concurrent.CopyOnWriteArrayList

class CastContext private constructor(private val application: Context) {

    val sessionManager = SessionManager()

    companion object {
        private var shared: CastContext? = null

        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.let { if (it.application === app) return it }
            // A new application (a new Robolectric test) starts from a fresh receiver.
            CastReceiver.reset()
            return CastContext(app).also { shared = it }
        }

        /** The running application's CastContext. */
        fun getSharedInstance(): CastContext? {
            val app = runCatching {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
            }.getOrNull()
            return if (app != null) getSharedInstance(app) else shared
        }
    }
}

abstract class Session internal constructor() {
    abstract val isConnected: Boolean
}

class CastSession internal constructor(val receiver: CastReceiver, val sessionId: String) : Session() {
    override val isConnected: Boolean get() = receiver.isConnected
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T) {}
    fun onSessionStarted(session: T, sessionId: String) {}
    fun onSessionEnding(session: T) {}
    fun onSessionEnded(session: T, error: Int) {}
}

class SessionManager internal constructor() {
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    private var sessions = 0

    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.addIfAbsent(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.remove(listener)
    }

    /** Connects [receiver], as picking it in the Cast dialog does. Nothing while a session is up. */
    fun startSession(receiver: CastReceiver) {
        if (currentCastSession != null) return
        val session = CastSession(receiver, "stand-in-session-${++sessions}")
        listeners.forEach { it.onSessionStarting(session) }
        receiver.connect()
        currentCastSession = session
        listeners.forEach { it.onSessionStarted(session, session.sessionId) }
    }

    /** Disconnects the receiver; with [stopCasting] it also stops playing there. */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.forEach { it.onSessionEnding(session) }
        session.receiver.disconnect(stopCasting)
        currentCastSession = null
        listeners.forEach { it.onSessionEnded(session, 0) }
    }
}
