/*
 * A prepared upload either still needs a transfer grant or is already complete.
 */
package com.norsarix.sync

internal sealed interface ObjectPreparation {
    data class Pending(val grant: ObjectGrant) : ObjectPreparation
    data object Complete : ObjectPreparation
}
