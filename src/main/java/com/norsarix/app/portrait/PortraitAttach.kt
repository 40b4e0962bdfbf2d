package com.norsarix.app.portrait

import java.io.File

/**
 * A shot waiting to be attached to an Item, with the crop box chosen for it. commit() hands out
 * the photo to attach, cut to the box unless the box is whole, and empties the attach.
 */
class PortraitAttach {
    private var shot: File? = null
    private var box: CropBox = CropBox.WHOLE

    fun snapshot(): PortraitSnapshot =
        shot?.let { PortraitSnapshot.Pending(it, box, box.isWhole) } ?: PortraitSnapshot.Empty

    /** A new shot replaces the pending one, and its box starts whole. */
    fun setShot(shot: File) {
        this.shot = shot
        box = CropBox.WHOLE
    }

    /** Without a shot there is nothing to crop, so the box is kept only while one is pending. */
    fun setBox(box: CropBox) {
        if (shot != null) this.box = box.clamped()
    }

    fun clearShot() {
        shot = null
        box = CropBox.WHOLE
    }

    fun commit(): File? {
        val file = shot ?: return null
        val photo = if (box.isWhole) file else File(file.parentFile, "${file.nameWithoutExtension}-crop.jpg").apply {
            writeBytes(cropRetainedPhoto(file.readBytes(), box))
        }
        clearShot()
        return photo
    }
}
