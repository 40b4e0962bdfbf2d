/*
 * Ties an item id to its shot bytes and CropBox; equals compares shot by reference.
 */
package com.norsarix.app.ai

import com.norsarix.app.portrait.CropBox

data class AiCropState(val itemId: String, val shot: ByteArray, val box: CropBox)
