/*
 * Stand-in for the app's content server (manifest, navigation, sections, articles, weather, ...).
 * A small HTTP server on this machine (the JDK's built-in server) that the start (LaunchApp) and the
 * tests run in-process. It answers GET requests from the data files under stubs/server/data: the path
 * /a/b is the file data/a/b.json (or data/a/b as it is). "{base}" in a served file becomes the server's
 * own base URL, so the data names no fixed host. R.string.base_url points the app at it.
 */
package com.cylara.news.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object ContentServer {
    const val PORT = 18080
    val base = "http://localhost:$PORT/"

    private var server: HttpServer? = null

    /** Where the data files are: stubs/server/data under the project root (Maven's working directory). */
    var dataDir = File(System.getProperty("content.data", "stubs/server/data"))

    /** Requests served so far, as "METHOD /path?query", for the tests. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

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

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(exchange.requestMethod + " " + uri)
        try {
            val file = fileFor(uri.path)
            if (exchange.requestMethod == "GET" && file != null) {
                send(exchange, 200, contentType(file), file.readText().replace("{base}", base))
            } else {
                send(exchange, 404, "text/plain", "not found")
            }
        } catch (e: Exception) {
            send(exchange, 500, "text/plain", e.toString())
        } finally {
            exchange.close()
        }
    }

    private fun fileFor(path: String): File? {
        val rel = path.trim('/')
        if (rel.isEmpty() || rel.contains("..")) return null
        return listOf(File(dataDir, "$rel.json"), File(dataDir, rel)).firstOrNull { it.isFile }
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
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
