package com.norsarix.app.portrait

/** The PhotoCropper on Android bitmaps; see cropRetainedPhoto. */
object AndroidPhotoCropper : PhotoCropper {
    override fun crop(bytes: ByteArray, crop: CropBox): ByteArray = cropRetainedPhoto(bytes, crop)
}
