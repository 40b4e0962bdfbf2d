/*
 * Tells an absent unit apart from a present one whose value may be null.
 */
package com.norsarix.app.ui.editor

sealed interface DetailInitialUnit {
    data object Absent : DetailInitialUnit
    data class Present(val unit: String?) : DetailInitialUnit
}
