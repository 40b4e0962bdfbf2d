package com.norsarix.storage

/**
 * Captures the current sign-in of [person]; throws [CloudAccessEnded] when it is no longer available.
 */
fun Store.captureCloudAccess(person: String): CloudAccess = synchronized(this) {
    require(Regex("[0-9a-f]{32}").matches(person))
    if (cloudPersonDenied(person) || cloudPersonSignedOut(person)) throw CloudAccessEnded()
    // A stored sign-in that is not 32 lowercase hex characters counts as ended.
    metadata("cloud_signin:$person")
        ?.takeIf { Regex("[0-9a-f]{32}").matches(it) }
        ?.let { CloudAccess(this, person, it) }
        ?: throw CloudAccessEnded()
}

// Returns the access only while [signInId] is still the current sign-in.
fun Store.restoreCloudAccess(person: String, signInId: String): CloudAccess? = synchronized(this) {
    try {
        captureCloudAccess(person)
    } catch (ended: CloudAccessEnded) {
        null
    }?.takeIf { it.signInId == signInId }
}

/**
 * Runs [action] only while [access] is still current; see [hasCloudAccess].
 */
fun <T> Store.withCloudAccess(
    access: CloudAccess,
    action: Store.() -> T
): T = synchronized(this) {
    // The check and the action hold the same lock, so a sign-out cannot run between them.
    if (!hasCloudAccess(access)) throw CloudAccessEnded()
    action()
}

fun Store.hasCloudAccess(access: CloudAccess): Boolean = synchronized(this) {
    // Access captured from another Store instance is never valid here.
    access.store === this &&
        !cloudPersonDenied(access.person) &&
        !cloudPersonSignedOut(access.person) &&
        metadata("cloud_signin:${access.person}") == access.signInId
}
