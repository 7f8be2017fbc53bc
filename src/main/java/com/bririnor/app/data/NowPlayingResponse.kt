/*
 * Decodes a now-playing payload; when the field is absent, nowPlaying stays null.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NowPlayingResponse(
    val nowPlaying: NowPlayingDto? = null,
)
