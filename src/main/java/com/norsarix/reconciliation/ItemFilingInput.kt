package com.norsarix.reconciliation

sealed interface ItemFilingInput {
    /**
     * NeedsLocation fails here by throwing Invalid with the key stable_id, while Root passes.
     */
    fun requireCreatedReference() {
        when (this) {
            Root -> Unit
            is InItem -> target.required()
            is NeedsLocation -> throw Invalid("stable_id")
        }
    }

    /**
     * Only InItem is checked; Root and NeedsLocation pass without error.
     */
    fun requireInventoryReference() {
        if (this is InItem) target.required()
    }

    fun toDomain(): FieldRead<Filing> =
        when (this) {
            Root -> FieldRead.Value(Filing.Root)
            is InItem -> FieldRead.Value(Filing.InItem(target.required()))
            is NeedsLocation -> filing
        }

    data object Root : ItemFilingInput

    data class InItem(
        val target: WireField<ItemId>,
    ) : ItemFilingInput

    data class NeedsLocation(
        val filing: FieldRead<Filing>,
    ) : ItemFilingInput
}
