/*
 * Holds one immutable snapshot of the first-screen flow: the current step, busy and error flags,
 * the typed email and its field error, and the local inventories offered for review.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.data.model.Inventory

/**
 * With every default, the state starts on the Loading step, not busy, with authentication allowed,
 * no email entered and no local inventories.
 */
data class FirstScreenState(
    val step: FirstScreenStep = FirstScreenStep.Loading,
    val busy: Boolean = false,
    val error: String? = null,
    val attemptId: String? = null,
    val canCancel: Boolean = false,
    val canAuthenticate: Boolean = true,
    val createInventory: Boolean = false,
    val localInventories: List<Inventory> = emptyList(),
    val reviewInventoryId: String? = null,
    val needsAuthentication: Boolean = false,
    val emailOrigin: FirstScreenStep = FirstScreenStep.Welcome,
    val email: String = "",
    val fieldError: String? = null,
    val cleanupAttempt: Int = 0,
    val resetNavigation: Boolean = false
)
