/*
 * Models one editable Detail row in an item editor, which is either a standard row tied to a
 * Definition or an extra row that carries only its own Detail identity. The init block checks that
 * identity, control, quantity, Choices, value, Date precision and initial unit agree. Rows come
 * from projection rows or are created as new extras, are changed immutably through withValue, and
 * become a retained Detail only once they hold a value.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedChoiceOption
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.storage.Store

data class ItemEditorRow(
    val detailId: String?,
    val definitionId: String?,
    val label: String,
    val control: DetailControl,
    val recommended: Boolean,
    val quantity: String?,
    val choices: List<ChoiceOption>,
    val value: RetainedDetailValue?,
    val initialUnit: DetailInitialUnit,
    val datePrecision: DatePrecision?,
) {
    init {
        require(definitionId != null || detailId != null) {
            "Editor row must identify a standard Definition or an extra Detail"
        }
        require(detailId == null || detailId.isEntityId()) { "Invalid editor Detail identity" }
        require(definitionId == null || definitionId.isEntityId()) {
            "Invalid editor Definition identity"
        }
        require(definitionId != null || !recommended) { "Extra Detail cannot be recommended" }
        require(control == DetailControl.Number || quantity == null) {
            "Only a Number Detail has a quantity"
        }
        require(control == DetailControl.Choice || choices.isEmpty()) {
            "Only a Choice Detail has Choices"
        }
        // Duplicate Choice ids are rejected, so the id suffix that choiceLabel adds to a repeated
        // label always tells two Choices apart.
        require(choices.map { it.id }.toSet().size == choices.size) {
            "Editor Choice identities must be unique"
        }
        require(value == null || value.control() == control) {
            "Editor Detail value does not match its control"
        }
        // Precision must be present exactly when the control is Date. A Date row with null
        // precision fails, and so does a Text row that has a precision.
        require((datePrecision == null) == (control != DetailControl.Date)) {
            "Only a Date Detail has Date precision"
        }
        require(
            initialUnit is DetailInitialUnit.Absent ||
                (definitionId != null && control == DetailControl.Number),
        ) { "Only a standard Number Detail has an initial unit" }
    }

    /**
     * A standard row keeps its Definition key even after withValue gives it a Detail id, so its
     * key stays stable. The extra branch relies on init, which guarantees a detailId whenever
     * definitionId is null.
     */
    val key: ItemEditorRowKey
        get() = definitionId?.let(ItemEditorRowKey::Standard)
            ?: ItemEditorRowKey.Extra(checkNotNull(detailId))

    val isExtra: Boolean get() = definitionId == null

    /**
     * Clearing the value keeps any existing detailId. Because copy runs the constructor, every
     * init rule is checked again.
     */
    fun withValue(next: RetainedDetailValue?): ItemEditorRow {
        require(next == null || next.control() == control) {
            "Editor Detail value does not match its control"
        }
        // A row without a Detail identity gets a fresh one once it receives a value.
        return copy(
            detailId = detailId ?: if (next == null) null else Store.id(),
            value = next,
        )
    }

    /**
     * For example, two Choices labelled Red with ids a and b show as "Red · a" and "Red · b". A
     * retired Choice also gains " (retired)".
     */
    fun choiceLabel(choice: ChoiceOption): String {
        val duplicate = choices.count { it.label == choice.label } > 1
        return choice.label +
            (if (duplicate) " · ${choice.id.value}" else "") +
            (if (choice.retired == true) " (retired)" else "")
    }

    /**
     * A row with no value yields null. Only extra rows save their label and Choices, since
     * standard rows take them from their Definition. checkNotNull throws if a row holds a value
     * but has no detailId.
     */
    internal fun savedDetail(): RetainedItemDetail? {
        val retainedValue = value ?: return null
        return RetainedItemDetail(
            id = checkNotNull(detailId),
            definitionId = definitionId,
            label = if (isExtra) label else null,
            value = retainedValue,
            choices = if (isExtra && control == DetailControl.Choice) {
                choices.map { RetainedChoiceOption(it.id.value, it.label, it.retired) }
            } else {
                null
            },
        )
    }

    companion object {
        /**
         * Precision is derived from the stored value and dropped for controls other than Date,
         * which satisfies the Date precision rule in init.
         */
        fun from(row: DetailProjectionRow): ItemEditorRow = ItemEditorRow(
            detailId = row.detailId,
            definitionId = row.definitionId,
            label = row.label,
            control = row.control,
            recommended = row.recommended,
            quantity = row.quantity,
            choices = row.choices,
            value = row.value,
            initialUnit = row.initialUnit,
            datePrecision = DatePrecision.forValue(row.value)
                .takeIf { row.control == DetailControl.Date },
        )

        /**
         * A new extra gets a fresh identity at once. A Text extra starts with an empty Text value,
         * so it saves even when left untouched. A Date extra defaults to Day precision.
         */
        fun extra(label: String, control: DetailControl): ItemEditorRow {
            require(label.isNotBlank()) { "Enter an extra Detail label" }
            return ItemEditorRow(
                detailId = Store.id(),
                definitionId = null,
                label = label,
                control = control,
                recommended = false,
                quantity = null,
                choices = emptyList(),
                value = if (control == DetailControl.Text) RetainedDetailValue.Text("") else null,
                initialUnit = DetailInitialUnit.Absent,
                datePrecision = DatePrecision.Day.takeIf { control == DetailControl.Date },
            )
        }
    }
}
