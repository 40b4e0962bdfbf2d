/*
 * Builds read-only views of an item's relationships from inventory state, and checks association
 * identities claimed by a batch of operations. The snapshot overloads turn a snapshot into JSON
 * with InventorySnapshotCodec.inventory and hand it to the matching JsonObject overload. Each
 * JsonObject overload reads the inventory with readInventory, passes the requested identifier
 * through id, and then builds its view. project collects the item, its container, its direct parts
 * and its associations. options lists the candidates for a new Part or GoesWith link. association
 * looks up a single association.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object Relationships {
  fun project(snapshot: InventorySnapshot, itemId: String): RelationshipProjection =
      project(InventorySnapshotCodec.inventory(snapshot), itemId)

  fun options(
      snapshot: InventorySnapshot,
      itemId: String,
      relation: RelationshipKind,
  ): RelationshipOptions = options(InventorySnapshotCodec.inventory(snapshot), itemId, relation)

  fun association(
      snapshot: InventorySnapshot,
      associationId: String,
  ): RelationshipAssociation? =
      association(InventorySnapshotCodec.inventory(snapshot), associationId)

  fun project(state: JsonObject, itemId: String): RelationshipProjection {
    val inventory = readInventory(state)
    id(JsonPrimitive(itemId))
    val id = ItemId(itemId)
    val item = inventory.summary(id)
    // getValue throws NoSuchElementException when the id is not a key of items.
    val containerId = inventory.items.getValue(id).partOf
    val container = containerId?.let { inventory.summary(it) }
    // Direct parts are the items whose partOf equals this id, ordered by their id string.
    val children =
        inventory.items.keys
            .sortedBy { it.value }
            .filter { inventory.items.getValue(it).partOf == id }
            .map { inventory.summary(it) }
    // Only associations with this item at either end are kept, ordered by association id. The
    // other end is second when the item is first, so an association from the item to itself yields
    // the item again.
    val links =
        inventory.associations.entries
            .sortedBy { it.key.value }
            .mapNotNull { (associationId, association) ->
              if (id != association.first && id != association.second) null
              else {
                // The same projection feeds both the link and its label, so the two always agree
                // on the designation.
                val projection = toProjection(association)
                RelationshipLink(
                    associationId = associationId.value,
                    other =
                        inventory.summary(
                            if (association.first == id) association.second else association.first,
                        ),
                    association = projection,
                    label = relationshipLabel(projection.designation, id.value),
                )
              }
            }
    return RelationshipProjection(item, container, children, links)
  }

  fun options(
      state: JsonObject,
      itemId: String,
      relation: RelationshipKind,
  ): RelationshipOptions {
    val inventory = readInventory(state)
    id(JsonPrimitive(itemId))
    return optionsFor(inventory, ItemId(itemId), relation)
  }

  internal fun options(
      state: JsonObject,
      itemId: String,
      relation: String,
  ): RelationshipOptions {
    val inventory = readInventory(state)
    id(JsonPrimitive(itemId))
    // The string relation is converted with RelationshipProjectionCodec.relationshipKind, then
    // follows the same path as the typed overload.
    return optionsFor(inventory, ItemId(itemId), RelationshipProjectionCodec.relationshipKind(relation))
  }

  fun association(
      state: JsonObject,
      associationId: String,
  ): RelationshipAssociation? {
    val inventory = readInventory(state)
    id(JsonPrimitive(associationId))
    // Yields null when no association has this id.
    return inventory.associations[AssociationId(associationId)]?.let(::toProjection)
  }

  // Rejects operations that create an association under an identity already present or claimed earlier.
  internal fun reserveBirths(basis: Inventory, operations: List<Operation>) {
    // The set starts with the existing association ids, and add returns false for an id already
    // present. With a basis of {A}, a batch that creates B and then B again passes false to
    // requireWire on the second B. Other intents do not claim ids.
    val reserved = basis.associations.keys.toMutableSet()
    operations.forEach { operation ->
      when (val intent = operation.intent) {
        is Intent.CreateAssociation -> requireWire(reserved.add(intent.associationId), "association_identity_reused")
        is Intent.CreateAssociated -> requireWire(reserved.add(intent.associationId), "association_identity_reused")
        else -> Unit
      }
    }
  }

  private fun optionsFor(
      inventory: Inventory,
      id: ItemId,
      relation: RelationshipKind,
  ): RelationshipOptions {
    // The item itself is never its own candidate.
    val excluded = mutableSetOf(id)
    when (relation) {
      RelationshipKind.Part -> {
        // An item cannot become part of its own ancestors or of its direct parts.
        var ancestor = inventory.items.getValue(id).partOf
        while (ancestor != null) {
          excluded.add(ancestor)
          ancestor = inventory.items.getValue(ancestor).partOf
        }
        excluded.addAll(
            inventory.items.filterValues { it.partOf == id }.keys,
        )
      }
      // Every item already associated with this one, at either end, is excluded.
      RelationshipKind.GoesWith ->
          inventory.associations.values.forEach { association ->
            if (id == association.first || id == association.second) {
              excluded.add(association.first)
              excluded.add(association.second)
            }
          }
    }
    // The remaining items are ordered by id, and each carries a summary of its container, or null
    // when its partOf is null.
    return RelationshipOptions(
        item = inventory.summary(id),
        candidates =
            (inventory.items.keys - excluded).sortedBy { it.value }.map { candidate ->
              RelationshipCandidate(
                  item = inventory.summary(candidate),
                  assembly =
                      inventory.items.getValue(candidate).partOf?.let {
                        inventory.summary(it)
                      },
              )
            },
    )
  }

  private fun toProjection(association: Association): RelationshipAssociation {
    // A null role gives a designation whose kind and item id are both null.
    val role = association.role.get()
    return RelationshipAssociation(
        ends = listOf(association.first.value, association.second.value),
        designation =
            if (role == null) RelationshipDesignation(null, null)
            else RelationshipDesignation(role.kind, role.itemId.value),
    )
  }
}
