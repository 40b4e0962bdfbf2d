/*
 * Holds a restored batch draft: a snapshot string, a retained or discarded status per shot, and
 * the editor state, all validated on construction.
 */
package com.norsarix.app.ai

data class RetainedBatchDraft(
    val parentId: String?,
    val snapshot: String,
    val shots: Map<String, RetainedBatchShotStatus>,
    val editor: RetainedBatchEditor,
) {
    /**
     * Computed once at construction from shots, so it holds only the ids whose status is Retained.
     */
    val retainedShotIds: Set<String> = shots
        .filterValues { it == RetainedBatchShotStatus.Retained }
        .keys

    init {
        require(parentId == null || IDENTITY.matches(parentId)) { "Invalid retained Batch parent identity" }
        require(shots.keys.all { IDENTITY.matches(it) }) { "Invalid retained Batch Shot identity" }
        // An open editor must point at a shot that is present with Retained status; Unrecorded and
        // Closed always pass.
        require(
            editor !is RetainedBatchEditor.Open ||
                shots[editor.shotId] == RetainedBatchShotStatus.Retained,
        ) { "Retained Batch editor does not belong to a retained Shot" }
    }

    fun containsShot(shotId: String): Boolean = shots.containsKey(shotId)

    private companion object {
        val IDENTITY = Regex("[0-9a-f]{32}")
    }
}
