/*
 * Helpers that map CatalogChange values to SyncActionKind and owner ids, and turn inventory ids
 * into display names with readable fallbacks.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.OwnerId

/**
 * The when has no else branch, so adding a CatalogChange subtype will not compile until it is
 * mapped here.
 */
fun CatalogChange.kind(): SyncActionKind = when (this) {
    is CatalogChange.RenameInventory -> SyncActionKind.RenameInventory
    is CatalogChange.CreateOwner -> SyncActionKind.CreateOwner
    is CatalogChange.RenameOwner -> SyncActionKind.RenameOwner
    is CatalogChange.LinkOwner -> SyncActionKind.LinkOwner
    is CatalogChange.DefaultOwner -> SyncActionKind.DefaultOwner
    is CatalogChange.DeleteOwner -> SyncActionKind.DeleteOwner
}

/**
 * An unknown id still yields text, for example "o7" with no such owner gives "Unavailable Owner
 * (o7)".
 */
fun CorrectionInventory.ownerName(ownerId: String): String =
    owners[ownerId]?.name ?: "Unavailable Owner ($ownerId)"

/**
 * A null id means the root, so it gives "Inventory root", while an unknown id "i3" gives
 * "Unavailable Item (i3)".
 */
fun CorrectionInventory.itemName(itemId: String?): String =
    itemId?.let { items[it]?.name ?: "Unavailable Item ($it)" } ?: "Inventory root"

/**
 * The raw string is wrapped in KindId before the lookup, because setup.kinds is keyed by KindId.
 */
fun CorrectionInventory.kindName(kindId: String): String =
    setup.kinds[KindId(kindId)]?.label ?: "Unavailable Kind ($kindId)"

/**
 * RenameInventory is the only change with no owner, so it is the only case that returns null.
 */
fun CatalogChange.ownerIdOrNull(): String? = when (this) {
    is CatalogChange.CreateOwner -> ownerId.value
    is CatalogChange.RenameOwner -> ownerId.value
    is CatalogChange.LinkOwner -> ownerId.value
    is CatalogChange.DefaultOwner -> ownerId.value
    is CatalogChange.DeleteOwner -> ownerId.value
    is CatalogChange.RenameInventory -> null
}

/**
 * Only CreateOwner gets the new id, and every other change comes back unchanged.
 */
fun CatalogChange.withFreshOwnerId(id: String): CatalogChange = when (this) {
    is CatalogChange.CreateOwner -> copy(ownerId = OwnerId(id))
    else -> this
}
