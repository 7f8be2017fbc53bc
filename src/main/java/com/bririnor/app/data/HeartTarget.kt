/*
 * Maps each love target to its lowercase wire name string.
 */
package com.bririnor.app.data

/** A love (❤️) target together with its wire name. */
enum class HeartTarget(val wire: String) {
    Dj("dj"),
    Track("track"),
    LockedIn("lockedin"),
}
