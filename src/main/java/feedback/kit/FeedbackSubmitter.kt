package feedback.kit

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Sends a feedback report (report JSON + the composer's JPEG screenshot) to the feedback server. */
class FeedbackSubmitter(private val serverUrl: () -> String) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** POST {base}/reports; a failure carries the reason as its message. */
    fun submit(screenshot: File, reportJson: String): Result<Unit> = runCatching {
        val base = serverUrl().trimEnd('/')
        if (base.isBlank()) error("Feedback server URL is empty")
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("report", "report.json",
                reportJson.toRequestBody("application/json".toMediaType()))
            .addFormDataPart("screenshot", "screenshot.jpg",
                screenshot.asRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder().url("$base/reports").post(body).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Submit failed: ${resp.code} ${resp.body?.string().orEmpty()}")
        }
    }
}

/** The report: message, annotations as x, y, w, h in 0..1000 image coordinates with their text, and the session. */
internal fun buildReportJson(message: String, annotations: List<RegionAnnotation>, dump: SessionDump): String =
    JSONObject()
        .put("message", message)
        .put("annotations", JSONArray(annotations.map {
            JSONObject().put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h).put("text", it.text)
        }))
        .put("session", dump.toJson())
        .toString()

/** [value] as a quoted, escaped JSON string. */
internal fun jsonQuote(value: String): String = JSONObject.quote(value)
