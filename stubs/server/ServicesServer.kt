// Stand-in for the outside web services the app calls: Spotify's accounts service and Web API,
// Last.fm, Deezer, and the app's recognition server. One local HTTP server on loopback (any free
// port) answers the calls the app makes, from the catalogue in stubs/catalogue.json, with each
// service's own answer shapes for what it does not find.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject

class ServicesServer(catalogueFile: File = File("stubs/catalogue.json")) : AutoCloseable {
    private val catalogue = JSONObject(catalogueFile.readText())
    private val artists = catalogue.getJSONArray("artists").objects()
    private val tracks = catalogue.getJSONArray("tracks").objects()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that every service answers on. */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                route(exchange)
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val post = exchange.requestMethod == "POST"
        return when {
            post && path == "/api/token" -> issueToken(exchange)
            post && path == "/v1/recognize" -> recognise(exchange.requestBody.readBytes())
            path.startsWith("/v1/") -> spotify(exchange, path)
            // Neither api_key nor format is read here, whereas Last.fm answers error 10 for an
            // invalid api_key and returns XML unless format=json is given.
            path == "/2.0/" && query["method"] == "artist.getInfo" -> lastFmArtist(query["artist"].orEmpty())
            path.startsWith("/track/") -> deezerTrack(path.removePrefix("/track/"))
            else -> 404 to JSONObject().put("error", "Not found")
        }
    }

    // Spotify accounts: client credentials flow.
    private fun issueToken(exchange: HttpExchange): Pair<Int, JSONObject> {
        val form = exchange.requestBody.readBytes().decodeToString()
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        // Any non-empty Basic value is accepted here, whereas Spotify's accounts service checks
        // the client id and secret and answers invalid_client for wrong ones.
        if (!auth.startsWith("Basic ") || auth.length <= 6) {
            return 400 to JSONObject().put("error", "invalid_client")
        }
        if ("grant_type=client_credentials" !in form.split("&")) {
            return 400 to JSONObject().put("error", "unsupported_grant_type")
        }
        val token = UUID.randomUUID().toString()
        // Tokens are kept for the server's lifetime and never expire, although the answer says
        // 3600 seconds; Spotify's tokens stop working after that hour.
        tokens += token
        return 200 to JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600)
    }

    // Spotify Web API: a track by id, an artist's top tracks.
    private fun spotify(exchange: HttpExchange, path: String): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tokens) return spotifyError(401, "Invalid access token")
        val parts = path.split("/")
        return when {
            parts.size == 4 && parts[2] == "tracks" ->
                tracks.find { it.getString("id") == parts[3] }?.let { 200 to spotifyTrack(it) }
                    ?: spotifyError(404, "Non existing id")
            // Returns every catalogue track of the artist, whereas Spotify's top-tracks gives at
            // most ten.
            parts.size == 5 && parts[2] == "artists" && parts[4] == "top-tracks" ->
                if (artists.none { it.getString("id") == parts[3] }) spotifyError(404, "Non existing id")
                else 200 to JSONObject().put(
                    "tracks", JSONArray(tracks.filter { it.getString("artist_id") == parts[3] }.map { spotifyTrack(it) })
                )
            else -> spotifyError(404, "Service not found")
        }
    }

    private fun spotifyError(status: Int, message: String) =
        status to JSONObject().put("error", JSONObject().put("status", status).put("message", message))

    private fun spotifyTrack(track: JSONObject): JSONObject {
        val artist = artist(track)
        return JSONObject()
            .put("id", track.getString("id"))
            .put("name", track.getString("name"))
            .put("preview_url", JSONObject.NULL)
            .put("artists", JSONArray().put(JSONObject().put("id", artist.getString("id")).put("name", artist.getString("name"))))
            .put("album", track.getJSONObject("album"))
    }

    private fun artist(track: JSONObject) = artists.first { it.getString("id") == track.getString("artist_id") }

    // Last.fm: artist.getInfo by name; error 6 for an unknown artist.
    private fun lastFmArtist(name: String): Pair<Int, JSONObject> {
        val artist = artists.find { it.getString("name").equals(name, ignoreCase = true) }
            ?: return 200 to JSONObject().put("error", 6).put("message", "The artist you supplied could not be found")
        val bio = artist.getString("bio")
        return 200 to JSONObject().put(
            "artist", JSONObject().put("name", artist.getString("name"))
                .put("bio", JSONObject().put("summary", bio.substringBefore(". ")).put("content", bio))
        )
    }

    // Deezer: a track by id; Deezer's error object, with status 200, for an unknown id.
    private fun deezerTrack(id: String): Pair<Int, JSONObject> {
        val track = tracks.find { id.isNotEmpty() && it.optString("deezer_id") == id }
            ?: return 200 to JSONObject().put(
                "error", JSONObject().put("type", "DataException").put("message", "no data").put("code", 800)
            )
        return 200 to JSONObject().put("id", id.toLong()).put("title", track.getString("name"))
            .put("album", track.getJSONObject("deezer_album"))
            .put("artist", JSONObject().put("name", artist(track).getString("name")))
    }

    /**
     * The recognition server: the body is 16-bit little-endian mono PCM at 16 kHz. A track matches
     * when its tone holds most of the recording's energy.
     */
    private fun recognise(pcm: ByteArray): Pair<Int, JSONObject> {
        if (pcm.size < 2) return 400 to JSONObject().put("status", "error").put("message", "No audio")
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        val energy = samples.sumOf { it.toDouble() * it }
        val (best, share) = tracks.map { it to toneShare(samples, it.getDouble("tone_hz"), energy) }.maxBy { it.second }
        if (share < 0.5) {
            return 200 to JSONObject().put("status", "no_match")
        }
        return 200 to JSONObject().put("status", "match")
            .put("title", best.getString("name"))
            .put("artist", artist(best).getString("name"))
            .put("spotify_artist_id", best.getString("artist_id"))
            .put("spotify_track_id", best.getString("id"))
            .put("deezer_id", best.optString("deezer_id"))
    }

    /** The share of the energy at this frequency (Goertzel), about 1 for a pure tone. */
    private fun toneShare(samples: ShortArray, hz: Double, energy: Double): Double {
        if (energy == 0.0) return 0.0
        val coefficient = 2 * cos(2 * PI * hz / 16000)
        var previous = 0.0
        var beforePrevious = 0.0
        for (sample in samples) {
            val current = sample + coefficient * previous - beforePrevious
            beforePrevious = previous
            previous = current
        }
        val power = previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious
        return 2 * power / (samples.size * energy)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
