package com.norsarix.reconciliation

/** Setup metadata. */
data class SetupMetadata internal constructor(
    val kindOrder: List<KindId>,
    val catchAll: KindId?,
    val icons: Map<KindId, String?>,
    val initialUnits: Map<DefinitionId, String?>,
)
