/*
 * Wraps a RetainedAddDraftCodec as a one-argument function from RetainedPhoto to JsonObject, so
 * the codec's encodePhoto can be passed wherever a Function1 is expected.
 */
package com.norsarix.app.ui.sync

import com.google.gson.JsonObject
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedPhoto
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EncodePhotoRef(private val boundReceiver: Any) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RetainedAddDraftCodec::class.java,
    "encodePhoto",
    "encodePhoto\$app_debug(Lcom/norsarix/app/ai/RetainedPhoto;)Lcom/google/gson/JsonObject;",
    0
),
    Function1<RetainedPhoto, Any?> {

    override fun invoke(photo: RetainedPhoto): JsonObject {
        // The receiver is stored as Any, so a receiver that is not a RetainedAddDraftCodec throws
        // ClassCastException here, not at construction.
        return (boundReceiver as RetainedAddDraftCodec).encodePhoto(photo)
    }
}
