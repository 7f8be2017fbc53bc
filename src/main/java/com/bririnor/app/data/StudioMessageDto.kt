/*
 * Serializable studio message with the sender's name, the message text, its source and an optional
 * contact.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StudioMessageDto(
    val name: String,
    val message: String,
    val source: String,
    val contact: String?,
)
