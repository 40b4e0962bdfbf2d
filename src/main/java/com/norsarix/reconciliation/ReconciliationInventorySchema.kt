/*
 * Separates the inventory schema that is understood from unsupported ones.
 */
package com.norsarix.reconciliation

enum class ReconciliationInventorySchema { Current, Unsupported }
