package com.norsarix.app.ui.components

import com.norsarix.app.portrait.CropBox
import com.norsarix.storage.Store

/** State of the add-item form. */
data class AddItemForm(
    val actionId: String = Store.id(),
    val sourceShot: ByteArray? = null,
    val box: CropBox = CropBox.WHOLE,
    val name: String = "", val typeId: String = "", val ownerId: String = "",
    val description: String = "",
    val error: String? = null, val saving: Boolean = false, val saved: Boolean = false,
    val pendingWrites: Int = 0,
)
