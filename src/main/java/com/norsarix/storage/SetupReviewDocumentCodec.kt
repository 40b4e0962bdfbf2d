/*
 * Turns a setup review into JSON through Store.obj and toWire.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.toWire

internal object SetupReviewDocumentCodec {
    /**
     * Before becomes expected_setup and after becomes setup.
     */
    fun body(value: SetupReviewDocument): JsonObject = Store.obj(
        "expected_setup" to value.before.toWire(),
        "setup" to value.after.toWire(),
    )

    /**
     * Kind is fixed to setup.configure; before and after appear both in body and at top level.
     */
    fun document(value: SetupReviewDocument): JsonObject = Store.obj(
        "action_id" to value.actionId.value,
        "kind" to "setup.configure",
        "body" to body(value),
        "checkpoint_token" to value.checkpointToken,
        "requires_repair" to value.requiresRepair,
        "code" to value.code,
        "before" to value.before.toWire(),
        "after" to value.after.toWire(),
    )
}
