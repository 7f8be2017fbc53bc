package com.bririnor.app.data

import kotlinx.serialization.Serializable

/** Response to a love (❤️) request. */
@Serializable
data class HeartResultDto(
    val subject: String? = null,
    val message: String? = null,
)
