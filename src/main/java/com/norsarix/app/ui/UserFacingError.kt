package com.norsarix.app.ui

/**
 * If [raw] looks like a technical transport/pipeline error string (e.g. an HTTP
 * status line, stage failure, or stack/class name), returns the calm [fallback]
 * copy instead. Genuine human-readable text passes through unchanged.
 */
fun userFacingError(raw: String?, fallback: String): String {
    // Null, empty or whitespace-only input yields the fallback.
    val msg = raw?.trim().orEmpty()
    if (msg.isEmpty()) return fallback
    val lower = msg.lowercase()
    // Transport/network failures are still technical text, so map to calm copy that
    // points to Settings.
    return when {
        "unable to resolve host" in lower || "unknownhost" in lower ->
            "Can't reach the server. Check the address in Settings and try again."
        "failed to connect" in lower || "connection refused" in lower ->
            "Can't reach the server. Check the address in Settings and try again."
        "timeout" in lower || "timed out" in lower ->
            "Can't reach the server. Check the address in Settings and try again."
        // Network checks run first, so text such as "connect timed out exception" gets the
        // Settings copy rather than the fallback.
        looksLikePipeline(lower) -> fallback
        // A single token without spaces is a status code or enum-ish label (e.g. "INVALID"),
        // not a readable reason — prefer calm copy to avoid technical strings.
        ' ' !in msg -> fallback
        else -> msg
    }
}

private fun looksLikePipeline(lower: String): Boolean {
    if (lower.startsWith("http ")) return true
    if ("exception" in lower) return true
    // Any word followed by whitespace and "failed", such as "upload failed", counts as a stage
    // failure.
    if (Regex("""\w+\s+failed""").containsMatchIn(lower)) return true
    return false
}
