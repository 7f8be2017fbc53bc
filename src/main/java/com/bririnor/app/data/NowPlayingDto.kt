package com.bririnor.app.data

import kotlinx.serialization.Serializable

/**
 * Wire model for the station's now-playing status; every field is optional.
 */
@Serializable
data class NowPlayingDto(
    val title: String? = null,
    val artwork: String? = null,
    val state: String? = null,
    val djName: String? = null,
    val status: String? = null,
    val offSchedule: Boolean = false,
)
