package com.norsarix.reconciliation

/**
 * The control classification of a draft detail, identified by its wire name.
 */
sealed interface DraftDetailControl {
    /**
     * Known controls have fixed lowercase wire names, while Unsupported keeps the received
     * spelling, so its equality compares that raw text.
     */
    val wireName: String

    data object Text : DraftDetailControl {
        override val wireName = "text"
    }

    data object Number : DraftDetailControl {
        override val wireName = "number"
    }

    data object Date : DraftDetailControl {
        override val wireName = "date"
    }

    data object Boolean : DraftDetailControl {
        override val wireName = "boolean"
    }

    data object Choice : DraftDetailControl {
        override val wireName = "choice"
    }

    /**
     * A control not recognised here, keeping its raw wire spelling.
     */
    data class Unsupported internal constructor(
        override val wireName: String,
    ) : DraftDetailControl
}
