/*
 * Supported image formats, each carrying its MIME type string in wireName.
 */
package com.norsarix.app.ai

enum class RetainedPhotoMedia(
    val wireName: String,
) {
    Jpeg("image/jpeg"),
    Png("image/png"),
    Webp("image/webp"),
}
