/*
 * Holds station-wide constants and the mutable base URL that absolute() reads when turning
 * relative paths into full URLs.
 */
package com.bririnor.app.data

import kotlinx.datetime.TimeZone

/**
 * Single source of configuration. The whole app follows this one base URL, so switching hosts
 * is a one-line change.
 */
object AtomixConfig {
    const val STATION_NAME = "Sample Station"
    val STATION_TZ: TimeZone = TimeZone.of("Europe/London")           // BST/GMT via IANA, so the clock shifts itself

    /** Base URL that relative paths are resolved against. */
    var baseUrl: String = "https://station.example"

    /** Opens the station website itself. */
    const val LIVE_URL = "https://station.example"

    /** Backup stream URL. */
    const val FALLBACK_STREAM_URL = "https://stream.station.example/uk.mp3"

    fun absolute(path: String?): String? = when {
        path.isNullOrBlank() -> null
        // Anything starting with "http", including "https", is returned unchanged.
        path.startsWith("http") -> path
        else -> "$baseUrl$path"     // relative paths are prefixed with baseUrl
    }
}
