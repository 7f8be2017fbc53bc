/*
 * Serializable heart record with target and source always present; name and contact may be null.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartDto(
    val target: String,
    val name: String?,
    val source: String,
    val contact: String?
)
