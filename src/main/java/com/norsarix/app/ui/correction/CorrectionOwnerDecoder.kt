/*
 * Adapts CorrectionCodec.owner into a function decoding one JSON element to a CorrectionOwner.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonElement

private class CorrectionOwnerDecoder(private val codec: CorrectionCodec) :
  (JsonElement) -> CorrectionOwner {
    override fun invoke(element: JsonElement) = codec.owner(element)
}
