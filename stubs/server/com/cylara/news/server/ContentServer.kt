/*
 * Stand-in for the app's content server (manifest, navigation, sections, articles, weather, ...).
 * A small HTTP server on this machine (the JDK's built-in server) that the start (LaunchApp) and the
 * tests run in-process. It answers from the data files under stubs/server/data: GET /a/b?k=v is the file
 * data/a/b/v.json when one exists for a query value, else data/a/b.json, data/a/b.xml (or data/a/b as it is).
 * "{base}" in a served file becomes the server's own base URL, so the data names no fixed host;
 * "{today}" becomes the current UTC date (yyyy-MM-dd), for data that recurs daily; "{hoursAgo:N}" the UTC time
 * N hours before now (yyyy-MM-dd HH:mm:ss), for data dated relative to now (the alerts inbox).
 * GET /search is computed: the articles under data/content that hold the query's words.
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
            val file = fileFor(uri.path, queryValues(uri.rawQuery))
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
        val params = query.orEmpty().split("&").associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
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
