package com.bririnor.app.data

import kotlinx.serialization.Serializable

/**
 * A single schedule slot: a date, a start and end time, and the DJ/show info for it.
 */
@Serializable
data class ScheduleShowDto(
    val id: String,
    val djName: String = "",
    val showName: String? = null,
    val genre: String? = null,
    val description: String? = null,
    val image: String? = null,
    val date: String,
    val startTime: String,
    val endTime: String,
    val isPreRecorded: Boolean = false,
    val djProfileId: String? = null,
    val djImage: String? = null,
)
