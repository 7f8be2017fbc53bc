/*
 * Carries one DJ profile for kotlinx.serialization, with the DJ's next show nested as its own
 * serializable type.
 */
package com.bririnor.app.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it, while other absent keys become an empty
 * name or null.
 */
@Serializable
data class DjDto(
    val id: String,
    val djName: String = "",
    val image: String? = null,
    val bio: String? = null,
    val genre: String? = null,
    val instagram: String? = null,
    val mixcloud: String? = null,
    val soundcloud: String? = null,
    val nextShow: NextShowDto? = null,
)
