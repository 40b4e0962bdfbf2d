/*
 * Adapts CorrectionCodec.association into a function from one JSON element to a
 * CorrectionAssociation.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonElement

private class CorrectionAssociationDecoder(private val codec: CorrectionCodec) :
  (JsonElement) -> CorrectionAssociation {
    override fun invoke(element: JsonElement) = codec.association(element)
}
