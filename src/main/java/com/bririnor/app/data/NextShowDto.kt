package com.bririnor.app.data

import kotlinx.serialization.Serializable

/**
 * Upcoming show, as a {date, startTime} pair.
 */
@Serializable
data class NextShowDto(val date: String, val startTime: String)
