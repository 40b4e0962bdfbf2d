/*
 * Pairs each relationship role with its wire name and display label.
 */
package com.norsarix.reconciliation

enum class RelationshipRole(val wireName: String, val label: String) {
  Accessory("accessory", "Accessory"),
  Spare("spare", "Spare"),
}
