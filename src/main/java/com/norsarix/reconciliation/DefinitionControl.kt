package com.norsarix.reconciliation

/**
 * A definition's control kind. Boolean/Date/Text carry no qualifiers; Number carries an optional quantity; Choice
 * carries its option list.
 */
sealed interface DefinitionControl {
    /** The canonical control-kind name. */
    val wireName: String

    /**
     * Each wire name equals DefinitionInputControl's name for the same kind, so fromWire maps any
     * of them back.
     */
    data object Boolean : DefinitionControl { override val wireName = "boolean" }
    data object Date : DefinitionControl { override val wireName = "date" }
    data object Text : DefinitionControl { override val wireName = "text" }
    data class Number(val quantity: Quantity?) : DefinitionControl { override val wireName = "number" }
    /**
     * Options are not checked here, so an empty list is accepted.
     */
    data class Choice(val options: List<ChoiceOption>) : DefinitionControl { override val wireName = "choice" }
}
