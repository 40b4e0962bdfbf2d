/*
 * Sends one guided capture to the feedback server as a two-part multipart POST holding the JPEG
 * screenshot and a hand-built JSON envelope. uploadCapture reads the server URL from the supplied
 * function on every call and builds the envelope with envelopeJson. It then posts to the run's
 * captures path and returns the id from the JSON reply. Failures surface as thrown exceptions, not
 * as return values.
 */
package feedback.kit

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Uploads a guided-capture screenshot + context envelope to the feedback server. */
class CaptureUploader(private val serverUrl: () -> String) {

    /**
     * The write timeout is the longest because the request body carries the whole image file.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Uploads the capture. Returns the id from the server's response. Throws on
     * network or server error.
     */
    fun uploadCapture(runId: String, jpeg: File, envelope: CaptureEnvelope): String {
        // Trailing slashes are stripped so that a base ending in '/' still gives a single slash
        // before "runs".
        val base = serverUrl().trimEnd('/')
        // A base made only of slashes, such as "//", trims to an empty string and is rejected here
        // too.
        if (base.isBlank()) error("Feedback server URL is empty")
        val capture = envelopeJson(envelope)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("screenshot", "screenshot.jpg",
                jpeg.asRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("capture", "capture.json",
                capture.toRequestBody("application/json".toMediaType()))
            .build()
        val req = Request.Builder()
            .url("$base/runs/$runId/captures")
            .post(body)
            .build()
        // use closes the response on both the return path and the error path.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Capture upload failed: ${resp.code} $text")
            // JSONObject throws if the reply is not JSON, and optString yields an empty string
            // when "id" is absent.
            return JSONObject(text).optString("id")
        }
    }

    companion object {
        internal fun envelopeJson(envelope: CaptureEnvelope): String {
            val c = envelope.conditions
            // Numeric fields go in unquoted, while the two string fields pass through jsonQuote.
            val conditions =
                "{\"orientation\":${jsonQuote(c.orientation)},\"widthPx\":${c.widthPx}," +
                    "\"heightPx\":${c.heightPx},\"densityDpi\":${c.densityDpi}," +
                    "\"sdk\":${c.sdk},\"locale\":${jsonQuote(c.locale)}}"
            return buildString {
                append("{")
                append("\"capturePointId\":").append(jsonQuote(envelope.capturePointId)).append(",")
                append("\"testId\":").append(jsonQuote(envelope.testId)).append(",")
                append("\"stepId\":").append(jsonQuote(envelope.stepId)).append(",")
                append("\"stepLabel\":").append(jsonQuote(envelope.stepLabel)).append(",")
                append("\"platform\":").append(jsonQuote(envelope.platform)).append(",")
                append("\"conditions\":").append(conditions).append(",")
                // The session text is appended without quoting, so it must already be a JSON value
                // for the envelope to parse.
                append("\"session\":").append(envelope.session.toJsonString())
                append("}")
            }
        }
    }
}
