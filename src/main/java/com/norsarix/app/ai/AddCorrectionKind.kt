package com.norsarix.app.ai

/** A Kind the correction may choose, in the Setup's Kind order. */
data class AddCorrectionKind(val id: String, val label: String)
