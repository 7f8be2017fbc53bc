/*
 * Fetches the public schedule, DJ profiles, now-playing block and stream URL over HTTP, and maps
 * each response into the app's model types, sorting lists where needed. The default client throws
 * on any non-2xx status, so failures in the read calls reach the caller as exceptions. The two
 * posting calls turn that off per request and check the status themselves, returning an error
 * string or a Result instead. All calls share one tolerant Json setup, and contact values pass
 * through cleanContact before they are sent.
 */
package com.bririnor.app.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Thin client over the Atomix API. Maps the wire DTOs into the app's
 * model types.
 */
class AtomixApi(private val client: HttpClient = defaultClient()) {

    /** The public schedule, sorted by start time. */
    suspend fun schedule(): List<Show> =
        client.get("/api/public/schedule").body<List<ScheduleShowDto>>()
            .map { it.toShow() }
            .sortedBy { it.start }

    /** Every DJ profile, sorted by name. */
    suspend fun djs(): List<Dj> =
        client.get("/api/public").body<PublicHomeDto>()
            .djs.map { it.toDj() }
            .sortedBy { it.name.lowercase() }

    /** A single DJ plus their upcoming shows. */
    suspend fun dj(id: String): Pair<Dj, List<Show>> {
        val detail = client.get("/api/public/djs/$id").body<DjDetailDto>()
        val dj = detail.profile.toDj()
        // Each upcoming show is mapped with the DJ just built from the same response, then sorted
        // by start time.
        val shows = detail.upcomingShows.map { it.toShow(dj) }.sortedBy { it.start }
        return dj to shows
    }

    /** The currently-playing broadcast block, or null if the API reports none. */
    suspend fun nowPlaying(): NowPlaying? =
        client.get("/api/schedule").body<NowPlayingResponse>().nowPlaying?.toNowPlaying()

    /** The stream URL. */
    suspend fun streamUrl(): String =
        client.get("/api/public/stream").body<StreamDto>().streamUrl ?: AtomixConfig.FALLBACK_STREAM_URL

    /**
     * Sends the letter to the studio team. Returns null on success, or
     * the API's error message (or a generic one) on failure.
     */
    suspend fun sendStudioMessage(name: String, message: String, contact: String? = null): String? {
        val response = client.post("/api/studio-messages") {
            // Without this the client-wide expectSuccess would throw on a 4xx or 5xx, so the API's
            // error message could never be read below.
            expectSuccess = false
            contentType(ContentType.Application.Json)
            setBody(StudioMessageDto(
                name = name.trim(),
                message = message.trim(),
                source = APP_SOURCE,
                contact = contact.cleanContact(),
            ))
        }
        if (response.status.isSuccess()) return null
        // An error body that isn't valid JSON, or a null message, falls through to the generic
        // text.
        return runCatching { response.body<ApiMessageDto>().message }
            .getOrNull()
            ?: "Couldn't send your message. Please try again."
    }

    /**
     * Sends a heart to [target]. Success carries the subject reported by
     * the API; failure carries a [HeartException] whose flag marks a 429
     * response.
     */
    suspend fun sendHeart(target: HeartTarget, name: String? = null, contact: String? = null): Result<String> {
        val response = client.post("/api/studio-messages/heart") {
            expectSuccess = false
            contentType(ContentType.Application.Json)
            setBody(HeartDto(
                target = target.wire,
                name = name?.trim()?.takeIf { it.isNotEmpty() },
                source = APP_SOURCE,
                contact = contact.cleanContact(),
            ))
        }
        // The body is read before the status check because one DTO carries both the success
        // subject and the failure message; an unreadable body leaves payload null.
        val payload = runCatching { response.body<HeartResultDto>() }.getOrNull()
        return if (response.status.isSuccess()) {
            // A 2xx reply with no subject still succeeds, with an empty string.
            Result.success(payload?.subject ?: "")
        } else {
            val message = payload?.message ?: "Couldn't send your heart. Please try again."
            // Only an exact 429 sets the flag; every other failure status sets it to false.
            Result.failure(HeartException(message, response.status.value == 429))
        }
    }

    companion object {
        val json = Json {
            // Extra server fields are skipped, and with explicitNulls off, null fields such as a
            // blank contact are left out of request bodies.
            ignoreUnknownKeys = true
            coerceInputValues = true
            explicitNulls = false
        }

        fun defaultClient() = HttpClient {
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 10_000
            }
            defaultRequest {
                // Relative paths like "/api/public/schedule" resolve against this base URL.
                url(AtomixConfig.baseUrl)
            }
            expectSuccess = true
        }
    }
}

/** Trims [contact]; a blank contact counts as none. */
@JvmName("cleanContactUncapped")
internal fun cleanContact(contact: String?): String? = contact?.trim()?.takeIf { it.isNotEmpty() }

/** Normalizes contact text: trimmed, capped at 40 characters, blank becomes null. */
internal fun String?.cleanContact(): String? = this?.trim()?.take(StudioLimits.CONTACT)?.ifEmpty { null }
