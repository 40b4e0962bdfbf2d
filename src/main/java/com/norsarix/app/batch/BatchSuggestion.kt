package com.norsarix.app.batch

import com.norsarix.app.portrait.CropBox

/**
 * What the AI said about a shot.
 */
data class BatchSuggestion(
    val name       : String,
    val typeId     : String,
    val description: String?,
    val parentId   : String?,
    val parentPath : String,
    val sessionId  : String?,
    val box        : CropBox? = null,
)
