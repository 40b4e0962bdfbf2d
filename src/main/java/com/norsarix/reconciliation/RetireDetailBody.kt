package com.norsarix.reconciliation

/** Body of a `retire-detail` operation: the retired definition and its per-item mappings. */
internal data class RetireDetailBody(
    val definitionId: DefinitionId,
    val expected: DetailDefinition,
    val values: List<RetirementMapping>,
)
