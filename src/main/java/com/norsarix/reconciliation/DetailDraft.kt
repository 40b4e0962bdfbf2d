/*
 * Turns a draft's detail definitions and entries into display rows. Each definition that is not
 * retired gets one row, paired with the first entry whose origin is that definition's standard id.
 * Every extra entry then gets its own row after those. Each row takes its control, choices, label
 * and unit from the definition when there is one, and otherwise from the entry.
 */
package com.norsarix.reconciliation

data class DetailDraft(
    val definitions: List<DraftDetailDefinition>,
    val entries: List<DraftDetailEntry>,
) {
    fun project(): List<DraftDetailRow> {
        val rows = mutableListOf<DraftDetailRow>()

        // Row order follows the definitions list. Entries pointing at a retired definition get no
        // row at all.
        definitions.filterNot { it.definition.retired }.forEach { definition ->
            val entry = entries.firstOrNull {
                it.origin.getOrThrow() == DraftDetailOrigin.Standard(definition.definition.id)
            }
            rows += row(definition, entry)
        }

        entries.filter { it.origin.getOrThrow() == DraftDetailOrigin.Extra }.forEach { entry ->
            rows += row(null, entry)
        }

        return rows
    }

    private fun row(
        source: DraftDetailDefinition?,
        entry: DraftDetailEntry?,
    ): DraftDetailRow {
        val definition = source?.definition
        val value = entry?.value?.getOrThrow()
        // Extra rows have no source, so control and choices come from the entry; an extra entry
        // with no value fails checkNotNull here.
        val control = source?.control ?: checkNotNull(value).control.getOrThrow()
        val choices = source?.choices ?: checkNotNull(entry).choices.getOrThrow()
        val selected = if (control == DraftDetailControl.Choice && value != null) {
            choices.forSelection().select(value)
        } else {
            null
        }
        // Only a selected choice marked retired counts, so rows that are not choices, or have no
        // value, are never retired.
        val retired = selected?.retired?.getOrThrow() == true
        val display = if (value == null) {
            "Not set"
        } else {
            val readable = when (val content = value.display.getOrThrow()) {
                is DraftDisplayValue.Literal -> readableDetail(content.value, null)
                DraftDisplayValue.Choice -> {
                    // A value shown as a choice must match one of the choice tokens, or Invalid is
                    // thrown.
                    val choice = choices.forDisplay().select(value) ?: throw Invalid("choice_missing")
                    choice.label.getOrThrow()
                }
            }
            readable + (if (retired) " (retired)" else "")
        }

        return DraftDetailRow(
            entry?.id?.getOrThrow(),
            definition?.id,
            source?.label ?: checkNotNull(entry).label.getOrThrow(),
            control,
            definition?.recommended == true,
            // Standard rows take the unit from their definition, extras from the entry value
            if (definition != null) {
                (definition.control as? DefinitionControl.Number)?.quantity?.wireName
            } else {
                value?.extraQuantity?.getOrThrow()
            },
            choices,
            value?.retained,
            display,
            retired,
            if (definition?.control is DefinitionControl.Number) {
                // Number definitions start with a replace patch of the source's initial unit,
                // while other rows keep the unit unchanged.
                Patch.Replace(checkNotNull(source).initialUnit)
            } else {
                Patch.Unchanged
            },
        )
    }

    private fun List<DraftChoice>.select(value: DraftDetailValue): DraftChoice? =
        firstOrNull { it.token.getOrThrow() == value.choiceToken.getOrThrow() }
}
