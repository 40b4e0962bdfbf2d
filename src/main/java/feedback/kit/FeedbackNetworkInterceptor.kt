package feedback.kit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that logs app-backend API calls (method, path, status,
 * latency) into the session recorder so the dump shows recent requests.
 *
 * Add it to the app's HTTP client, e.g.:
 *
 * ```
 * OkHttpClient.Builder()
 *     .addInterceptor(FeedbackNetworkInterceptor())
 *     .build()
 * ```
 *
 * It skips the /reports, /health and trace upload paths.
 */
class FeedbackNetworkInterceptor(
    private val recorder: () -> SessionRecorder = { FeedbackKit.recorder },
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        if (shouldSkip(path)) return chain.proceed(request)

        val startNs = System.nanoTime()
        // Stays 0 when no response arrived, for example when proceed threw.
        var status = 0
        var error: String? = null
        return try {
            val response = chain.proceed(request)
            status = response.code
            response
        } catch (e: Exception) {
            error = e.toString()
            // The exception is rethrown so the caller still sees the failure. The finally block
            // logs both outcomes.
            throw e
        } finally {
            // Integer division truncates, so 1_999_999 ns logs as 1 ms.
            val dtMs = (System.nanoTime() - startNs) / 1_000_000
            recorder().network(request.method, path, status, dtMs, error)
        }
    }

    // Skips the kit's own report, health and trace traffic. The traces check matches any path
    // ending in "/api/traces".
    private fun shouldSkip(path: String): Boolean =
        path == "/reports" ||
            path.startsWith("/reports/") ||
            path == "/health" ||
            path.endsWith("/api/traces")
}
