/*
 * Each phase has a fixed stored name; decode accepts only an exact name and throws
 * IllegalArgumentException for anything else.
 */
package com.norsarix.app.batch

/** The persisted Batch journey position. */
enum class BatchPhase(val wireName: String) {
    Camera("camera"),
    List("list"),
    Detail("detail");

    companion object {
        fun decode(value: String): BatchPhase =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("Unknown Batch phase")
    }
}
