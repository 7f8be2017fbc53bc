/*
 * Describes one scheduled broadcast slot with its DJ, optional details, and start and end
 * instants.
 */
package com.bririnor.app.data

import kotlin.time.Instant

data class Show(
    val id: String,
    val djName: String,
    val showName: String?,
    val genre: String?,
    val djProfileId: String?,
    val imageUrl: String?,
    val start: Instant,
    val end: Instant,
    val isPreRecorded: Boolean,
) {
    /** Key identifying this show's DJ, built from the profile id and DJ name. */
    val djKey: String get() = djKeyFor(djProfileId, djName)

    /**
     * Start is inclusive and end is exclusive, so two back-to-back shows never both count as on.
     */
    fun isOnAt(now: Instant): Boolean = now >= start && now < end
}
