package com.norsarix.storage

/** A crop rectangle within the held photo. */
data class AddDraftCrop(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)
