/*
 * Tells a present initial unit, which may itself be null, apart from an absent one.
 */
package com.norsarix.reconciliation

sealed interface ProjectedInitialUnit {
    data class Present(val unit: String?) : ProjectedInitialUnit
    data object Absent : ProjectedInitialUnit
}
