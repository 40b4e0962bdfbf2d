package com.norsarix.app.portrait

/** Cuts a retained photo down to a crop box; the result is the encoded photo to store. */
interface PhotoCropper {
    fun crop(bytes: ByteArray, crop: CropBox): ByteArray
}
