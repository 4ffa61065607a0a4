/*
 * Streams a form upload straight into an HttpURLConnection. The constructor opens the connection
 * and its output stream at once, each add call writes one boundary-delimited part, and finish
 * writes the closing boundary and reads the status. Part headers go through a PrintWriter in the
 * given charset, while file bytes go to the raw stream underneath. Calls end with finish, which
 * closes the writer.
 */
package com.cylara.news.utils

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * A multipart/form-data POST built field by field; the request is sent by finish.
 */
class MultipartUtility @Throws(IOException::class) constructor(requestURL: String, private val charset: String) {

    /**
     * The boundary comes from the current time in milliseconds, e.g. ===123=== at millisecond 123,
     * and must not occur inside any part's content.
     */
    private val boundary: String = "===" + System.currentTimeMillis() + "==="
    private val httpConn: HttpURLConnection = URL(requestURL).openConnection() as HttpURLConnection
    private val outputStream: OutputStream
    private val writer: PrintWriter

    init {
        httpConn.useCaches = false
        httpConn.doOutput = true
        httpConn.doInput = true
        httpConn.requestMethod = "POST"
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Getting the output stream opens the connection, so every request property must be set
        // before this line; an IOException from here fails the constructor.
        outputStream = httpConn.outputStream
        writer = PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }

    fun addFormField(name: String, value: String) {
        writer.append("--").append(boundary).append(LINE_FEED)
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
        writer.append(LINE_FEED)
        writer.append(value).append(LINE_FEED)
        writer.flush()
    }

    @Throws(IOException::class)
    fun addFilePart(fieldName: String, uploadFile: File) {
        val fileName = uploadFile.name
        val contentType = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        writer.append("--").append(boundary).append(LINE_FEED)
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
            .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED)
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED)
        writer.append(LINE_FEED)
        writer.flush()

        // The file bytes bypass the writer's charset encoding. The flush just above puts the part
        // headers on the stream ahead of them.
        uploadFile.inputStream().use { it.copyTo(outputStream) }
        outputStream.flush()

        // Each part ends with CRLF before the next boundary line or the closing one.
        writer.append(LINE_FEED)
        writer.flush()
    }

    /**
     * Closes the body, sends the request and returns the HTTP status code.
     */
    @Throws(IOException::class)
    fun finish(): Int {
        // The closing boundary carries two trailing dashes, e.g. --===123===--.
        writer.append("--").append(boundary).append("--").append(LINE_FEED)
        writer.close()
        // Reading the response code completes the request; the writer's close above also closed
        // the connection's output stream.
        val status = httpConn.responseCode
        httpConn.disconnect()
        return status
    }

    companion object {
        private const val LINE_FEED = "\r\n"
    }
}
