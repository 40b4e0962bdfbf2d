/*
 * Pairs pending work entries with internal records, and toString shows only the number of entries.
 */
package com.norsarix.app.util

class ClientPendingWorkReview internal constructor(
    internal val records: Map<String, String>,
    val entries: List<PendingClientWork>,
) {
    override fun toString(): String = "ClientPendingWorkReview(${entries.size} entries)"
}
