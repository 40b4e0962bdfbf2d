/*
 * Summarises a location by id, path and kind, where id and kind must be both present or both null.
 */
package com.norsarix.reconciliation

data class LocationReviewSummary(
    val id: String?,
    val path: List<String>,
    val kind: String?,
) {
    init {
        require((id == null) == (kind == null)) { "Location context is incomplete" }
    }
}
