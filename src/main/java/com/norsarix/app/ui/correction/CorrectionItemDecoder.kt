/*
 * Adapts CorrectionCodec.item into a function decoding one JSON element to a CorrectionItem.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonElement

private class CorrectionItemDecoder(private val codec: CorrectionCodec) :
  (JsonElement) -> CorrectionItem {
    override fun invoke(element: JsonElement) = codec.item(element)
}
