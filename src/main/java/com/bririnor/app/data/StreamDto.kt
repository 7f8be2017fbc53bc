/*
 * Serializable payload with an optional stream URL; if the field is missing, it decodes as null.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StreamDto(val streamUrl: String? = null)
