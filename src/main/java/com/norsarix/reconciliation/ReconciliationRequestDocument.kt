package com.norsarix.reconciliation

import com.google.gson.JsonElement
import java.util.SortedMap

/** Decoded request whose fields each hold either a value or the rejection code from reading it. */
internal data class ReconciliationRequestDocument(
    val format: ReconciliationRequestFormat,
    val basis: WireField<ReconciliationBasisDocument>,
    val operations: WireField<List<JsonElement>>,
    val revisions: WireField<SortedMap<ULong, Set<OperationId>>>,
    val committedDeleted: WireField<List<ItemId>>,
    val retainedEnvelope: JsonElement
)
