/*
 * Adapts CorrectionCodec.encodeMapping into a function encoding one CorrectionMapping as a JSON
 * object.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonObject

private class CorrectionMappingEncoder(private val codec: CorrectionCodec) :
  (CorrectionMapping) -> JsonObject {
    override fun invoke(mapping: CorrectionMapping) = codec.encodeMapping(mapping)
}
