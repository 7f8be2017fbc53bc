package com.bririnor.app

/** UI-facing playback state. */
enum class PlaybackState { Idle, Buffering, Playing, Error }
