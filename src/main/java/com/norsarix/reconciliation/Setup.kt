package com.norsarix.reconciliation

/** A Setup: its kinds and their metadata. */
data class Setup(
    val kinds: Map<KindId, Kind>,
    val metadata: SetupMetadata,
) {
    /**
     * Gathers detail ids from every kind; a shared id appears once, and no kinds gives an empty
     * set.
     */
    fun definitionIds(): Set<DefinitionId> =
        kinds.values.flatMap { kind -> kind.details.map { detail -> detail.id } }.toSet()
}
