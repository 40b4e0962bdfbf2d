/*
 * Pairs an inventory, held as a plain string, with its current phase.
 */
package com.norsarix.sync

data class SyncReport(val inventory: String, val phase: SyncPhase)
