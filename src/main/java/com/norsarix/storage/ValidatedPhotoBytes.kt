package com.norsarix.storage

internal data class ValidatedPhotoBytes(val blobId: String, val mediaType: String)
