/*
 * Encodes one CorrectionRepair as JSON through CorrectionCodec.repair, the same call
 * SetupBodyRepairEncoder makes.
 */
package com.norsarix.app.ui.correction

import com.google.gson.JsonObject

private class ItemBodyRepairEncoder(private val codec: CorrectionCodec) :
  (CorrectionRepair) -> JsonObject {
    override fun invoke(repair: CorrectionRepair) = codec.repair(repair)
}
