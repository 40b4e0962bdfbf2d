// STAND-IN for the feedback server that feedback.kit talks to (the app's ServiceEndpoints
// feedbackOrigin, http://127.0.0.1:8001), which cannot be had here. Written from the kit's callers:
// FeedbackSubmitter (POST /reports, multipart "report" JSON + "screenshot" JPEG), CaptureUploader
// (POST /runs/{runId}/captures, multipart "screenshot" JPEG + "capture" JSON, reply {"id"}) and
// FeedbackNetworkInterceptor (skips /reports and /health). Keeps what it receives under [dir]:
// reports/<id>/{report.json,screenshot.jpg}, runs/<runId>/captures/<id>/{capture.json,screenshot.jpg}.
package feedback.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class FeedbackServer(port: Int, private val dir: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The bound port (a free one when constructed with 0). */
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val capture = Regex("/runs/([A-Za-z0-9._-]+)/captures").matchEntire(path)
        when {
            path == "/health" && method == "GET" -> reply(exchange, 200, """{"status":"ok"}""")
            path == "/reports" && method == "POST" ->
                store(exchange, File(dir, "reports"), "report", "report.json")
            capture != null && method == "POST" ->
                store(exchange, File(dir, "runs/${capture.groupValues[1]}/captures"), "capture", "capture.json")
            else -> reply(exchange, 404, """{"error":"not found"}""")
        }
    }

    /** Saves the [jsonPart] and "screenshot" parts of a multipart body under a new id in [into]. */
    private fun store(exchange: HttpExchange, into: File, jsonPart: String, jsonName: String) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')
        val parts = if (boundary.isNullOrEmpty()) emptyMap()
            else multipart(exchange.requestBody.readBytes(), boundary)
        val json = parts[jsonPart]
        val jpeg = parts["screenshot"]
        if (json == null || jpeg == null) {
            return reply(exchange, 400, """{"error":"multipart parts '$jsonPart' and 'screenshot' are required"}""")
        }
        val id = UUID.randomUUID().toString()
        val target = File(into, id).apply { mkdirs() }
        File(target, jsonName).writeBytes(json)
        File(target, "screenshot.jpg").writeBytes(jpeg)
        reply(exchange, 201, """{"id":"$id"}""")
    }

    /** Part name -> content of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indices are byte offsets
        val delimiter = "--$boundary"
        val parts = HashMap<String, ByteArray>()
        var start = text.indexOf(delimiter)
        while (start >= 0) {
            val next = text.indexOf("\r\n$delimiter", start + delimiter.length)
            if (next < 0) break
            val part = text.substring(start + delimiter.length + 2, next)
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd >= 0) {
                val name = Regex("""name="([^"]*)"""").find(part.substring(0, headerEnd))?.groupValues?.get(1)
                if (name != null) parts[name] = part.substring(headerEnd + 4).toByteArray(Charsets.ISO_8859_1)
            }
            start = next + 2
        }
        return parts
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Runs the stand-in: `FeedbackServer [port, default 8001] [data dir, default feedback-server-data]`. */
fun main(args: Array<String>) {
    FeedbackServer(args.getOrNull(0)?.toInt() ?: 8001, File(args.getOrNull(1) ?: "feedback-server-data"))
}
