/*
 * Wraps RetainedAddDraftCodec.encodeDetail as a function value, so it can be passed wherever a
 * detail-to-JsonObject function is expected.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonObject
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedItemDetail

/**
 * Function value that encodes each detail through codec.encodeDetail.
 */
private class RetainedDetailEncoder(private val codec: RetainedAddDraftCodec) :
  (RetainedItemDetail) -> JsonObject {
    override fun invoke(detail: RetainedItemDetail) = codec.encodeDetail(detail)
}
