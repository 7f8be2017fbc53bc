/*
 * Turns backend DTOs into the app's domain models and derives display values from them.
 * Now-playing titles pass through cleanTrackTitle, whose precompiled regexes reject filler, file
 * names and station-suffixed titles. Schedule and DJ-page shows both resolve times through
 * showTimes, which relies on stationInstant to read station-zone wall clocks and roll them over
 * midnight. Blank optional strings become null, and image paths are made absolute via
 * AtomixConfig.absolute.
 */
package com.bririnor.app.data

import kotlin.time.Instant

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/** Pure mapping/derivation logic for the domain models. */

/**
 * Normalise a track title into something display-worthy, or null if it carries
 * no real song info. Returns null when the title is filler ("Unknown",
 * "Atomix Radio"), a raw file name (20251201-060003), a station-suffixed title,
 * or blank — callers fall back to other metadata.
 */
fun cleanTrackTitle(raw: String?, dj: String?): String? {
    // Null or blank input returns null before any regex runs. Trimming happens only after the
    // blank check.
    val t = raw?.takeIf { it.isNotBlank() }?.trim() ?: return null
    // Filler + raw file timestamps → no real song info worth showing.
    if (t.matches(FILLER_TITLE) || t.contains(FILE_NAME) || t.contains(STATION_SUFFIX)) return null
    // A single hyphen, as in "Artist - Song", is left unchanged because the dash pattern needs two
    // or more dash characters in a row. For example, "A -- B (live)" becomes "A · B".
    var title = t.replace(LIVE_SUFFIX, "")                        // strip a trailing "(live)" qualifier
        .replace(Regex("""\s*[-–—]{2,}\s*"""), " · ")              // collapse " - - - " seams to a single "·"
        .trim()
    // Example: dj "DJ Max" and title "DJ Max - Sunrise" drop six characters, leaving " - Sunrise",
    // which trims to "Sunrise". A title equal to the DJ name alone trims to empty, so the title is
    // kept unchanged, and so is one whose artist merely begins with the DJ name ("DJ Maxwell").
    if (dj != null && title.startsWith(dj, ignoreCase = true) && title.getOrNull(dj.length)?.isLetterOrDigit() != true) {  // drop a leading DJ-name prefix, unless nothing is left
        title.drop(dj.length).trimStart(' ', '-', '–', '·').trim()
            .takeIf { it.isNotEmpty() }
            ?.let { title = it }
    }
    // A title made only of "(live)" is stripped to empty and yields null.
    return title.takeIf { it.isNotEmpty() }
}

/**
 * Used with matches, so only a whole title equal to one of these words counts as filler.
 */
private val FILLER_TITLE = Regex("""^(unknown|atomix radio|live stream)$""", RegexOption.IGNORE_CASE)
/**
 * Used with contains, so the first alternative catches a leading digits-separator-digits run such
 * as 20251201-060003, and the second catches any title ending in an audio extension.
 */
private val FILE_NAME = Regex("""^\d{6,8}[-_ ]\d{3,4}|\.(mp3|wav|flac|m4a|aac|ogg)$""", RegexOption.IGNORE_CASE)
private val STATION_SUFFIX = Regex("""atomix radio\s*-\s*(live|replay)$""", RegexOption.IGNORE_CASE)
private val LIVE_SUFFIX = Regex("""\s*\(live\)\s*$""", RegexOption.IGNORE_CASE)

/**
 * rawTitle keeps the trimmed raw title even when cleanTrackTitle rejects it. online is true for
 * every status except "offline".
 */
fun NowPlayingDto.toNowPlaying() = NowPlaying(
    djName = djName?.takeIf { it.isNotBlank() },
    title = cleanTrackTitle(title, djName?.takeIf { it.isNotBlank() }),
    artworkUrl = AtomixConfig.absolute(artwork),
    isLive = state.equals("live", ignoreCase = true),
    online = !status.equals("offline", ignoreCase = true),
    offSchedule = offSchedule,
    rawTitle = title?.trim()?.takeIf { it.isNotEmpty() },
)

/**
 * Artwork for the on-air payload: the now-playing [NowPlaying.artworkUrl] when
 * present, else the current show's image — unless the programming is
 * off-schedule, in which case there is none.
 */
fun onAirArtwork(np: NowPlaying?, current: Show?): String? =
    np?.artworkUrl ?: current?.imageUrl?.takeUnless { np != null && np.offSchedule }

/** Stable key for a DJ — backend profileId when present, else normalised name. */
fun djKeyFor(profileId: String?, name: String): String =
    profileId ?: "name:" + name.trim().lowercase()

/**
 * Convert a station-local "YYYY-MM-DD" + "HH:MM" to an epoch [Instant] in the
 * station zone. "24:00" is not valid in [LocalTime] (which caps at 23:59), so a
 * midnight end is folded into the next calendar day at 00:00 — same wall-clock
 * instant, no parse failure.
 */
fun stationInstant(date: String, time: String): Instant {
    // Only the first ten characters are parsed, so a value with a trailing time part still reads
    // as a date.
    val ld = LocalDate.parse(date.take(10))
    // A missing minute or a non-numeric part throws. Any seconds field is ignored.
    val parts = time.split(":").map { it.trim().toInt() }
    val h = parts[0]; val m = parts[1]
    // Any hour of 24 or more becomes 00 on the next day with the minutes kept, e.g. 24:30 gives
    // 00:30 the following day.
    val (day, lt) = if (h >= 24) ld.plus(DatePeriod(days = 1)) to LocalTime(0, m)
                    else ld to LocalTime(h, m)
    return LocalDateTime(day, lt).toInstant(AtomixConfig.STATION_TZ)
}

/** Resolve a show's start/end [Instant]s, carrying an end <= start across midnight. */
private fun showTimes(date: String, start: String, end: String): Pair<Instant, Instant> {
    val s = stationInstant(date, start)
    var e = stationInstant(date, end)
    // A 22:00–02:00 show gets its end on the next date. Equal start and end times also push the
    // end a day, giving a 24-hour span.
    if (e <= s) e = stationInstant(LocalDate.parse(date.take(10)).plus(DatePeriod(days = 1)).toString(), end)
    return s to e
}

/**
 * A blank DJ name falls back to the station name. The DJ image is used only when the show image is
 * null.
 */
fun ScheduleShowDto.toShow(): Show {
    val (s, e) = showTimes(date, startTime, endTime)
    return Show(
        id = id,
        djName = djName.ifBlank { "Atomix Radio" },
        showName = showName?.takeIf { it.isNotBlank() },
        genre = genre?.takeIf { it.isNotBlank() },
        djProfileId = djProfileId,
        imageUrl = AtomixConfig.absolute(image ?: djImage),
        start = s,
        end = e,
        isPreRecorded = isPreRecorded,
    )
}

/**
 * Name, genre, id and the already-absolute image come from the Dj. showName is passed through
 * without the blank filter the schedule mapper applies.
 */
fun DjShowDto.toShow(dj: Dj): Show {
    val (s, e) = showTimes(date, startTime, endTime)
    return Show(
        id = id,
        djName = dj.name,
        showName = showName,
        genre = dj.genre,
        djProfileId = dj.id,
        imageUrl = dj.imageUrl,
        start = s,
        end = e,
        isPreRecorded = isPreRecorded,
    )
}

/**
 * Only bio is trimmed. The link fields become null when blank but otherwise keep their spacing.
 */
fun DjDto.toDj() = Dj(
    id = id,
    name = djName,
    imageUrl = AtomixConfig.absolute(image),
    bio = bio?.trim()?.takeIf { it.isNotEmpty() },
    genre = genre?.takeIf { it.isNotBlank() },
    instagram = instagram?.takeIf { it.isNotBlank() },
    mixcloud = mixcloud?.takeIf { it.isNotBlank() },
    soundcloud = soundcloud?.takeIf { it.isNotBlank() },
)

/** Source tag for app-origin calls. */
const val APP_SOURCE = "app"
