/*
 * Holds a number as decimal text, with an optional unit string.
 */
package com.norsarix.app.ui.correction

data class CorrectionNumberValue(
    val decimal: String,
    val unit: String?,
)
