/*
 * Holds one reviewed setup.configure action with its before and after setups, and converts it to
 * and from a JSON string through SetupReviewCodec.
 */
package com.norsarix.app.data.model

import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Wire

data class SetupReview(
    val actionId: String,
    val checkpointToken: String,
    val requiresRepair: Boolean,
    val code: String?,
    val before: Setup,
    val after: Setup,
) {
    fun serialize(): String = SetupReviewCodec.encode(this).toString()

    companion object {
        fun restore(value: String): SetupReview = SetupReviewCodec.decode(Wire.decode(value))
    }
}
