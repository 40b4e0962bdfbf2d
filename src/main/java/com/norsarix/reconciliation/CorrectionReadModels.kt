/*
 * Builds a correction source from an ItemDetail and keeps the detail's own wire envelope.
 */
package com.norsarix.reconciliation

internal fun ItemDetail.correctionSource(): CorrectionSourceDetail {
    // Only an Extra origin supplies a label, so any other origin leaves the label null.
    val extra = origin as? DetailOrigin.Extra
    return CorrectionSourceDetail(
        id = id.value,
        definitionId = definitionId?.value,
        label = extra?.label,
        value = value.projected(),
        choices = choices,
        retainedEnvelope = toWire(),
    )
}
