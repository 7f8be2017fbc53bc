package com.bririnor.app.data

/**
 * Domain model for "currently on air".
 */
data class NowPlaying(
    val djName: String?,
    val title: String?,
    val artworkUrl: String?,
    val isLive: Boolean,
    val online: Boolean,
    val offSchedule: Boolean = false,
    val rawTitle: String? = null,
)
