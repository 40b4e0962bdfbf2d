package com.norsarix.storage

/**
 * Obtained through [captureCloudAccess].
 */
class CloudAccess internal constructor(
    internal val store: Store,
    internal val person: String,
    val signInId: String
)
