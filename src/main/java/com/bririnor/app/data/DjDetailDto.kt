package com.bririnor.app.data

import kotlinx.serialization.Serializable

/** A DJ profile together with their upcoming shows. */
@Serializable
data class DjDetailDto(
    val profile: DjDto,
    val upcomingShows: List<DjShowDto> = emptyList(),
)
