/*
 * Decides whether a kind is accepted: by any kind, or only listed kinds.
 */
package com.norsarix.reconciliation

sealed interface Containment {
    data object AnyKind : Containment
    data class Selected(val kinds: List<KindId>) : Containment

    /**
     * A Selected with an empty list accepts no kind.
     */
    fun accepts(kind: KindId): Boolean = when (this) {
        AnyKind -> true
        is Selected -> kinds.contains(kind)
    }
}
