package com.norsarix.reconciliation

/** The write rule of a personal preset library, and the checks on what it stores. */
object PresetLibrary {
    /**
     * A change applies only on top of the revision it was made from (none for a new preset). The
     * applied record takes the request id as its revision, and a deletion leaves it without
     * content. Against any other revision the change conflicts, carrying the current record.
     */
    fun apply(current: PresetRecord?, request: PresetRequest): PresetReceipt {
        validateRequest(request)
        current?.let(::validateRecord)
        requireWire(current == null || current.id == request.presetId, "preset_identity")
        if (current?.revision != request.previous) return PresetReceipt.Conflict(current)
        return PresetReceipt.Applied(PresetRecord(request.presetId, request.id, (request.change as? PresetChange.Put)?.content))
    }

    fun validateRequest(request: PresetRequest) {
        requireWire(Regex("[0-9a-f]{32}").matches(request.presetId.value), "stable_id")
        (request.change as? PresetChange.Put)?.let { validateContent(it.content) }
    }

    fun validateRecord(record: PresetRecord) {
        requireWire(Regex("[0-9a-f]{32}").matches(record.id.value), "stable_id")
        record.content?.let(::validateContent)
    }

    private fun validateContent(content: PresetContent) {
        requireWire(!content.name.protocolBlank(), "preset_name")
        validateSetupRecords(content.setup)
    }
}
