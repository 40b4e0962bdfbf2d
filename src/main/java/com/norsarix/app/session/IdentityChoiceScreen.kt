/*
 * Names the two screens that an IdentityChoiceObservation can point at.
 */
package com.norsarix.app.session

enum class IdentityChoiceScreen { FirstScreen, InventoryConnection }
