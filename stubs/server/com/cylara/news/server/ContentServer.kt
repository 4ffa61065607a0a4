/*
 * Stand-in for the app's content server (manifest, navigation, sections, articles, weather, ...).
 * A small HTTP server on this machine (the JDK's built-in server) that the start (LaunchApp) and the
 * tests run in-process. It answers from the data files under stubs/server/data: GET /a/b?k=v is the file
 * data/a/b/v.json when one exists for a query value, else data/a/b.json, data/a/b.xml (or data/a/b as it is).
 * "{base}" in a served file becomes the server's own base URL, so the data names no fixed host;
 * "{today}" becomes the current UTC date (yyyy-MM-dd), for data that recurs daily; "{hoursAgo:N}" the UTC time
 * N hours before now (yyyy-MM-dd HH:mm:ss), for data dated relative to now (the alerts inbox).
 * GET /search is computed: the articles under data/content that hold the query's words. So are the weather
 * answers from the places of data/weather/places.json: GET /weather/search?query=TEXT lists the places whose
 * name starts with TEXT, and a request with geocode=LAT,LON (current, hourly, daily, location) is the file of
 * that name in the folder named after the nearest place that has one (data/weather/Evanston/current.json).
 * GET /tv/schedule?from=T&to=T is the day's programmes of data/tv/schedule.json, dated {today}, for each day
 * of the window, those airing within it.
 * R.string.base_url (and the other service URLs in strings.xml) point the app at it. Posts are kept
 * in [posts] for a run to read back. Tests may [answer] a path with other content or an error status.
 */
package com.cylara.news.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

object ContentServer {
    const val PORT = 18080
    const val base = "http://localhost:$PORT/"

    class Post(val path: String, val contentType: String, val body: ByteArray)

    private var server: HttpServer? = null
    private val answers = Collections.synchronizedMap(HashMap<String, Pair<Int, String>>())

    /** Where the data files are: stubs/server/data under the project root (Maven's working directory). */
    var dataDir = File(System.getProperty("content.data", "stubs/server/data"))

    /** Requests served so far, as "METHOD /path?query". */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Bodies posted so far. */
    val posts: MutableList<Post> = Collections.synchronizedList(mutableListOf())

    @Synchronized
    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("localhost", PORT), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** From now on, [path] (without query) answers [status] with [body] instead of its data file. */
    fun answer(path: String, status: Int, body: String = "") {
        answers["/" + path.trim('/')] = status to body
    }

    /** Back to the data files, with no requests or posts remembered. */
    fun reset() {
        answers.clear()
        requests.clear()
        posts.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(exchange.requestMethod + " " + uri)
        try {
            val answer = answers[uri.path]
            if (answer != null) {
                send(exchange, answer.first, "application/json; charset=utf-8", answer.second)
                return
            }
            if (exchange.requestMethod == "POST") {
                posts.add(Post(uri.path, exchange.requestHeaders.getFirst("Content-Type").orEmpty(),
                    exchange.requestBody.readBytes()))
                send(exchange, 200, "application/json; charset=utf-8", "{}")
                return
            }
            if (uri.path == "/search") {
                send(exchange, 200, "application/json; charset=utf-8", search(uri.rawQuery))
                return
            }
            val params = params(uri.rawQuery)
            if (uri.path == "/weather/search") {
                send(exchange, 200, "application/json; charset=utf-8", placeSearch(params["query"].orEmpty()))
                return
            }
            if (uri.path == "/tv/schedule") {
                send(exchange, 200, "application/json; charset=utf-8", schedule(params.getValue("from"), params.getValue("to")))
                return
            }
            val geocode = params["geocode"]?.split(",")?.map { it.toDoubleOrNull() }
            if (geocode != null && (geocode.size != 2 || null in geocode)) {
                send(exchange, 400, "text/plain", "geocode is not LAT,LON")
                return
            }
            val file = if (geocode != null) nearestPlaceFile(uri.path, geocode[0]!!, geocode[1]!!)
                else fileFor(uri.path, queryValues(uri.rawQuery))
            if (file != null) {
                send(exchange, 200, contentType(file), file.readText().replace("{base}", base)
                    .replace("{today}", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString())
                    .replace(Regex("\\{hoursAgo:(\\d+)\\}")) { hoursAgo(it.groupValues[1].toLong()) })
            } else {
                send(exchange, 404, "text/plain", "not found")
            }
        } catch (e: Exception) {
            send(exchange, 500, "text/plain", e.toString())
        } finally {
            exchange.close()
        }
    }

    /** UTC time [hours] before now, as "yyyy-MM-dd HH:mm:ss". */
    private fun hoursAgo(hours: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).minusHours(hours))

    private fun params(query: String?): Map<String, String> = query.orEmpty().split("&").associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun queryValues(query: String?): List<String> =
        query.orEmpty().split("&").mapNotNull { pair ->
            pair.substringAfter('=', "").takeIf { it.isNotEmpty() }?.let { URLDecoder.decode(it, "UTF-8") }
        }

    private fun fileFor(path: String, values: List<String>): File? {
        val rel = path.trim('/')
        if (rel.isEmpty() || rel.contains("..")) return null
        // A site path value ("/news/local/") is looked up by its last segment ("local").
        val candidates = values.map { if (it.startsWith("/")) it.trim('/').substringAfterLast('/') else it }
            .filter { it.isNotEmpty() && !it.contains('/') && !it.contains("..") }.map { File(dataDir, "$rel/$it.json") } +
            listOf(File(dataDir, "$rel.json"), File(dataDir, "$rel.xml"), File(dataDir, rel))
        return candidates.firstOrNull { it.isFile }
    }

    /**
     * GET /search?q=WORDS&page=N: the articles under data/content whose title, summary or body holds
     * every word of q (any case), ten a page, as {metaData: {totalResults}, results: [...]}.
     */
    private fun search(query: String?): String {
        val params = params(query)
        val words = params["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val hits = (File(dataDir, "content").listFiles() ?: emptyArray()).filter { it.extension == "json" }
            .sortedBy { it.name }.map { JsonParser.parseString(it.readText().replace("{base}", base)).asJsonObject }
            .filter { article ->
                val text = listOf("title", "summary", "contentBody").joinToString(" ") {
                    article.get(it)?.takeIf { v -> v.isJsonPrimitive }?.asString.orEmpty()
                }.replace(Regex("<[^>]*>"), " ").lowercase()
                words.isNotEmpty() && words.all { text.contains(it) }
            }
        val results = JsonArray()
        hits.drop((page - 1) * 10).take(10).forEach { article ->
            results.add(JsonObject().apply {
                addProperty("id", article.get("contentID").asString.toLong())
                for (key in listOf("title", "typeName", "sectionName", "updatedMessage")) article.get(key)?.let { add(key, it) }
            })
        }
        return JsonObject().apply {
            add("metaData", JsonObject().apply { addProperty("totalResults", hits.size) })
            add("results", results)
        }.toString()
    }

    /** The places of data/weather/places.json, nearest to [latitude], [longitude] first. */
    fun placesNear(latitude: Double, longitude: Double): List<JsonObject> = places().sortedBy {
        Math.hypot(it.get("latitude").asDouble - latitude,
            (it.get("longitude").asDouble - longitude) * Math.cos(Math.toRadians(latitude)))
    }

    private fun places(): List<JsonObject> =
        JsonParser.parseString(File(dataDir, "weather/places.json").readText()).asJsonArray.map { it.asJsonObject }

    /** For /weather/current: data/weather/PLACE/current.json of the nearest place that has that file. */
    private fun nearestPlaceFile(path: String, latitude: Double, longitude: Double): File? {
        val rel = path.trim('/')
        return placesNear(latitude, longitude).map {
            File(dataDir, rel.substringBeforeLast('/', "") + "/" + it.get("name").asString + "/" + rel.substringAfterLast('/') + ".json")
        }.firstOrNull { it.isFile }
    }

    /** GET /weather/search?query=TEXT: {locationSuggestion: {cities: [...]}}, the places whose name starts with TEXT (any case). */
    private fun placeSearch(text: String): String {
        val cities = JsonArray()
        places().filter { text.isNotEmpty() && it.get("name").asString.startsWith(text, ignoreCase = true) }.forEach { cities.add(it) }
        return JsonObject().apply { add("locationSuggestion", JsonObject().apply { add("cities", cities) }) }.toString()
    }

    /**
     * GET /tv/schedule?from=T&to=T (UTC, as 2026-12-12T9:30Z): the programmes of data/tv/schedule.json, one
     * day's airings dated {today}, for each day from the one of [from] to the one of [to], that air between them.
     */
    private fun schedule(from: String, to: String): String {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'H:mm'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val start = format.parse(from)
        val end = format.parse(to)
        val airings = JsonArray()
        var day = java.time.LocalDate.parse(from.substringBefore('T'))
        while (day <= java.time.LocalDate.parse(to.substringBefore('T'))) {
            JsonParser.parseString(File(dataDir, "tv/schedule.json").readText().replace("{today}", day.toString()))
                .asJsonArray.map { it.asJsonObject }
                .filter { format.parse(it.get("endTime").asString) > start && format.parse(it.get("startTime").asString) < end }
                .forEach { airings.add(it) }
            day = day.plusDays(1)
        }
        return airings.toString()
    }

    private fun contentType(file: File) = when (file.extension) {
        "json" -> "application/json; charset=utf-8"
        "xml", "smil" -> "application/xml; charset=utf-8"
        "html" -> "text/html; charset=utf-8"
        else -> "text/plain; charset=utf-8"
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
