package com.norsarix.reconciliation

/**
 * Closed set of photo media types, each with its MIME wire name.
 */
enum class PhotoMedia(val wireName: String) {
    /**
     * Adding an entry widens the set each exhaustive when must cover.
     */
    Jpeg("image/jpeg"),
    Png("image/png"),
    Webp("image/webp");
}
