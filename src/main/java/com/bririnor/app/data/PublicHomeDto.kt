package com.bririnor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field is defaulted, so missing fields decode to empty values.
 */
@Serializable
data class PublicHomeDto(
    val djs: List<DjDto> = emptyList(),
)
