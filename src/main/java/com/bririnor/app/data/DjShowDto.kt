/*
 * Serializable DJ show slot; a missing showName or isPreRecorded defaults to null or false.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DjShowDto(
    val id: String,
    val showName: String? = null,
    val date: String,
    val startTime: String,
    val endTime: String,
    val isPreRecorded: Boolean = false
)
