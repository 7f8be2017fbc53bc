package com.bririnor.app.data

import kotlinx.serialization.Serializable

/** Response body that may carry a plain message. */
@Serializable
data class ApiMessageDto(
    val message: String? = null,
)
