/*
 * Stands in for the station's HTTP API (the backend that data/AtomixApi talks to). A small working
 * server on 127.0.0.1 and a free port, built on the JDK's com.sun.net.httpserver. It serves the
 * schedule, the DJ list and profiles, now-playing and the stream URL from a data file of DJs and
 * weekly shows (/station/station.json on the class path, copied there from stubs/station), computed
 * against today's date in Europe/London; now-playing follows the show on air. Studio messages and
 * hearts are validated and stored. It also serves the DJ images (small generated PNGs) and an
 * endless live stream of silent MP3 frames at real-time pace.
 */
package station

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StationServer private constructor(private val data: StationData) {

    /** A studio message as stored: trimmed fields, blank contact as null. */
    data class Message(val name: String, val message: String, val contact: String?, val source: String?)

    /** A heart as stored: its target wire name, the on-air key it counted for, and what it named. */
    data class Heart(val target: String, val key: String, val subject: String, val name: String?, val contact: String?)

    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "station").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = this@StationServer.executor
        createContext("/") { ex ->
            try { handle(ex) } catch (t: Throwable) { if (!stopped) t.printStackTrace() } finally { ex.close() }
        }
    }
    @Volatile private var stopped = false
    private val lock = Any()
    private val storedMessages = mutableListOf<Message>()
    private val storedHearts = mutableListOf<Heart>()
    private val images = mutableMapOf<String, ByteArray>()

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    /** The track title now-playing reports; null reports the title of the show on air. */
    @Volatile var trackTitle: String? = null

    /** When set, now-playing reports the station offline. */
    @Volatile var offline = false

    /** When set, every request fails with a 503 and an HTML body, as a broken proxy would answer. */
    @Volatile var outage = false

    /** When set, studio messages are refused (422) with this message, as the station's moderation would. */
    @Volatile var refusal: String? = null

    val messages: List<Message> get() = synchronized(lock) { storedMessages.toList() }
    val hearts: List<Heart> get() = synchronized(lock) { storedHearts.toList() }

    fun stop() {
        stopped = true
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET" || ex.requestMethod == "HEAD"
        val body = ex.requestBody.readBytes().decodeToString()
        if (outage) return ex.send(503, "<html><body><h1>503 Service Unavailable</h1></body></html>", "text/html")
        val now = Instant.now()
        when {
            get && path == "/api/public/schedule" -> ex.json(200, buildJsonArray { slots(now).forEach { add(it.json()) } })
            get && path == "/api/public" -> ex.json(200, buildJsonObject {
                put("djs", buildJsonArray { data.djs.forEach { add(djJson(it, now)) } })
            })
            get && path.startsWith("/api/public/djs/") -> djDetail(ex, URLDecoder.decode(path.substringAfterLast('/'), "UTF-8"), now)
            get && path == "/api/schedule" -> ex.json(200, buildJsonObject { nowPlaying(now)?.let { put("nowPlaying", it) } })
            get && path == "/api/public/stream" -> ex.json(200, buildJsonObject { put("streamUrl", "$baseUrl$STREAM_PATH") })
            get && path == STREAM_PATH -> stream(ex)
            get && path in imagePaths -> ex.send(200, image(path), "image/png")
            ex.requestMethod == "POST" && path == "/api/studio-messages" -> studioMessage(ex, body)
            ex.requestMethod == "POST" && path == "/api/studio-messages/heart" -> heart(ex, body, now)
            else -> ex.error(404, "Not found: ${ex.requestMethod} $path")
        }
    }

    // --- schedule ---------------------------------------------------------------------------

    /** One dated occurrence of a weekly show. */
    private inner class Slot(val show: ShowEntry, val date: LocalDate) {
        val dj = data.djs.firstOrNull { it.id == show.dj }
        val djName = dj?.djName ?: show.djName.orEmpty()
        val id = "${show.id}-$date"
        val start: Instant = at(date, show.start)
        val end: Instant = at(date, show.end).let { if (it <= start) at(date.plusDays(1), show.end) else it }
        fun isOnAt(now: Instant) = now >= start && now < end

        fun json() = buildJsonObject {
            put("id", id)
            put("djName", djName)
            put("showName", show.showName)
            put("genre", show.genre ?: dj?.genre)
            put("description", show.description)
            put("image", show.image)
            put("date", date.toString())
            put("startTime", show.start)
            put("endTime", show.end)
            put("isPreRecorded", show.isPreRecorded)
            put("djProfileId", dj?.id)
            put("djImage", dj?.image)
        }
    }

    /** The shows of the 14 days from today, plus the one still on air from yesterday, by start. */
    private fun slots(now: Instant): List<Slot> {
        val today = LocalDate.ofInstant(now, ZONE)
        return (-1L..13L).map { today.plusDays(it) }
            .flatMap { day -> data.shows.filter { it.runsOn(day.dayOfWeek) }.map { Slot(it, day) } }
            .filter { !it.date.isBefore(today) || it.isOnAt(now) }
            .sortedBy { it.start }
    }

    private fun onAir(now: Instant): Slot? = slots(now).firstOrNull { it.isOnAt(now) }

    private fun djJson(dj: DjEntry, now: Instant) = buildJsonObject {
        put("id", dj.id)
        put("djName", dj.djName)
        put("image", dj.image)
        put("bio", dj.bio)
        put("genre", dj.genre)
        put("instagram", dj.instagram)
        put("mixcloud", dj.mixcloud)
        put("soundcloud", dj.soundcloud)
        slots(now).firstOrNull { it.dj == dj && it.start > now }?.let { next ->
            put("nextShow", buildJsonObject { put("date", next.date.toString()); put("startTime", next.show.start) })
        }
    }

    private fun djDetail(ex: HttpExchange, id: String, now: Instant) {
        val dj = data.djs.firstOrNull { it.id == id } ?: return ex.error(404, "No DJ with id \"$id\".")
        ex.json(200, buildJsonObject {
            put("profile", djJson(dj, now))
            put("upcomingShows", buildJsonArray {
                slots(now).filter { it.dj == dj && it.end > now }.forEach { slot ->
                    add(buildJsonObject {
                        put("id", slot.id)
                        put("showName", slot.show.showName)
                        put("date", slot.date.toString())
                        put("startTime", slot.show.start)
                        put("endTime", slot.show.end)
                        put("isPreRecorded", slot.show.isPreRecorded)
                    })
                }
            })
        })
    }

    private fun nowPlaying(now: Instant): JsonObject? {
        if (offline) return buildJsonObject { put("status", "offline"); put("state", "offline") }
        val slot = onAir(now) ?: return null
        return buildJsonObject {
            put("title", trackTitle ?: slot.show.showName)
            put("artwork", slot.dj?.image ?: slot.show.image)
            put("state", if (slot.show.isPreRecorded) "replay" else "live")
            put("djName", slot.djName)
            put("status", "online")
            put("offSchedule", false)
        }
    }

    // --- posts ------------------------------------------------------------------------------

    private fun studioMessage(ex: HttpExchange, body: String) {
        val req = parse(body) ?: return ex.error(400, "The request body must be a JSON object.")
        val name = req.str("name")?.trim().orEmpty()
        val message = req.str("message")?.trim().orEmpty()
        val contact = req.str("contact")?.trim()?.ifEmpty { null }
        when {
            name.isEmpty() -> return ex.error(400, "Please tell us your name.")
            message.isEmpty() -> return ex.error(400, "Please write a message.")
            name.length > NAME_MAX -> return ex.error(400, "Your name can be at most $NAME_MAX characters.")
            message.length > MESSAGE_MAX -> return ex.error(400, "Your message can be at most $MESSAGE_MAX characters.")
            (contact?.length ?: 0) > CONTACT_MAX -> return ex.error(400, "Your contact can be at most $CONTACT_MAX characters.")
        }
        refusal?.let { return ex.error(422, it) }
        synchronized(lock) { storedMessages += Message(name, message, contact, req.str("source")) }
        ex.json(201, buildJsonObject { put("message", "Thanks, the studio has your message.") })
    }

    private fun heart(ex: HttpExchange, body: String, now: Instant) {
        val req = parse(body) ?: return ex.error(400, "The request body must be a JSON object.")
        val target = req.str("target")
        val name = req.str("name")?.trim()?.ifEmpty { null }
        val contact = req.str("contact")?.trim()?.ifEmpty { null }
        if (target !in TARGETS) return ex.error(400, "Unknown heart target \"$target\".")
        if ((name?.length ?: 0) > NAME_MAX) return ex.error(400, "Your name can be at most $NAME_MAX characters.")
        if ((contact?.length ?: 0) > CONTACT_MAX) return ex.error(400, "Your contact can be at most $CONTACT_MAX characters.")
        val slot = onAir(now)?.takeUnless { offline } ?: return ex.error(409, "Nothing is on air right now.")
        val title = trackTitle ?: slot.show.showName.orEmpty()
        val (key, subject) = when (target) {
            "track" -> "track:${slot.id}:$title" to title
            "dj" -> "dj:${slot.id}:${slot.djName}" to slot.djName
            else -> "show:${slot.id}" to slot.djName
        }
        synchronized(lock) {
            if (storedHearts.any { it.target == target && it.key == key }) {
                return ex.error(429, "You've already sent this heart. Thank you!")
            }
            storedHearts += Heart(target!!, key, subject, name, contact)
        }
        ex.json(200, buildJsonObject { put("subject", subject) })
    }

    // --- media ------------------------------------------------------------------------------

    private val imagePaths: Set<String> = (data.djs.map { it.image } + data.shows.map { it.image }).filterNotNull().toSet()

    /** A small square PNG whose colour follows the path, made once per path. */
    private fun image(path: String): ByteArray = synchronized(lock) {
        images.getOrPut(path) {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    /** An endless MP3 stream: one second of silent frames at once, then frames at real-time pace. */
    private fun stream(ex: HttpExchange) {
        ex.responseHeaders.set("Content-Type", "audio/mpeg")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            repeat(FRAMES_PER_SECOND) { out.write(SILENT_FRAME) }
            out.flush()
            while (!stopped) {
                Thread.sleep(261)   // ten frames of 1152 samples at 44.1 kHz
                repeat(10) { out.write(SILENT_FRAME) }
                out.flush()
            }
        } catch (_: IOException) {
            // the listener went away
        } catch (_: InterruptedException) {
            // the server stopped
        }
    }

    // --- plumbing ---------------------------------------------------------------------------

    private fun parse(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun HttpExchange.json(status: Int, body: Any) = send(status, body.toString(), "application/json")

    private fun HttpExchange.error(status: Int, message: String) = json(status, buildJsonObject { put("message", message) })

    private fun HttpExchange.send(status: Int, body: String, type: String) = send(status, body.encodeToByteArray(), type)

    private fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
        responseHeaders.set("Content-Type", if (type.startsWith("image/")) type else "$type; charset=utf-8")
        val head = requestMethod == "HEAD"
        sendResponseHeaders(status, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head) responseBody.write(bytes)
    }

    companion object {
        private val ZONE: ZoneId = ZoneId.of("Europe/London")
        private const val STREAM_PATH = "/stream/live.mp3"
        private val TARGETS = setOf("dj", "track", "lockedin")
        private const val NAME_MAX = 80
        private const val CONTACT_MAX = 40
        private const val MESSAGE_MAX = 2000

        /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: a 4-byte header and zero side info is silence. */
        private val SILENT_FRAME = ByteArray(417).also {
            it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte()
        }
        private const val FRAMES_PER_SECOND = 39

        /** A station time "HH:MM" on [date]; "24:00" is midnight at the end of the day. */
        private fun at(date: LocalDate, time: String): Instant {
            val (h, m) = time.split(":").map { it.trim().toInt() }
            val day = if (h >= 24) date.plusDays(1) else date
            return day.atTime(LocalTime.of(h % 24, m)).atZone(ZONE).toInstant()
        }

        /** Starts a server on a free port of 127.0.0.1, serving the station data file. */
        fun start(): StationServer {
            val text = StationServer::class.java.getResource("/station/station.json")?.readText()
                ?: File("stubs/station/station.json").readText()
            return StationServer(Json { ignoreUnknownKeys = true }.decodeFromString<StationData>(text)).also { it.http.start() }
        }
    }
}

@Serializable
internal class StationData(val djs: List<DjEntry>, val shows: List<ShowEntry>)

@Serializable
internal class DjEntry(
    val id: String,
    val djName: String,
    val image: String? = null,
    val bio: String? = null,
    val genre: String? = null,
    val instagram: String? = null,
    val mixcloud: String? = null,
    val soundcloud: String? = null,
)

/** A weekly show: the weekdays it runs ("MON".."SUN"), its station times, and a DJ id or a bare name. */
@Serializable
internal class ShowEntry(
    val id: String,
    val days: List<String>,
    val start: String,
    val end: String,
    val dj: String? = null,
    val djName: String? = null,
    val showName: String? = null,
    val genre: String? = null,
    val description: String? = null,
    val image: String? = null,
    val isPreRecorded: Boolean = false,
) {
    fun runsOn(day: DayOfWeek) = days.any { day.name.startsWith(it, ignoreCase = true) }
}
