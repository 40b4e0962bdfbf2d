/*
 * Pairs shot bytes with a CropBox; the generated equals compares shot by reference.
 */
package com.norsarix.app.ai

import com.norsarix.app.portrait.CropBox

data class AiCropInput(val shot: ByteArray, val box: CropBox)
