package com.bririnor.app.data

/** A presenter (id, name, image, bio, genre + social links). */
data class Dj(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val bio: String?,
    val genre: String?,
    val instagram: String?,
    val mixcloud: String?,
    val soundcloud: String?,
)
