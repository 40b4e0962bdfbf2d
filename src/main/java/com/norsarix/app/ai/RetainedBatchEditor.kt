/*
 * Editor state: never recorded, closed, or open on one shot.
 */
package com.norsarix.app.ai

sealed interface RetainedBatchEditor {
    data object Unrecorded : RetainedBatchEditor
    data object Closed : RetainedBatchEditor
    data class Open(val shotId: String) : RetainedBatchEditor
}
