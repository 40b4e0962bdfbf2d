/*
 * Wraps a RetainedAddDraftCodec as a one-argument function from RetainedItemDetail to JsonObject,
 * so the codec's encodeDetail can be passed wherever a Function1 is expected.
 */
package com.norsarix.app.ui.sync

import com.google.gson.JsonObject
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedItemDetail
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EncodeDetailRef(private val boundReceiver: Any) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RetainedAddDraftCodec::class.java,
    "encodeDetail",
    "encodeDetail\$app_debug(Lcom/norsarix/app/ai/RetainedItemDetail;)Lcom/google/gson/JsonObject;",
    0
),
    Function1<RetainedItemDetail, Any?> {

    override fun invoke(detail: RetainedItemDetail): JsonObject {
        // The receiver is stored as Any, so a receiver that is not a RetainedAddDraftCodec throws
        // ClassCastException here, not at construction.
        return (boundReceiver as RetainedAddDraftCodec).encodeDetail(detail)
    }
}
