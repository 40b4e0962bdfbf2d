package com.norsarix.app.ui.identity

/**
 * Tells whether any local Inventories exist.
 */
internal class LocalWorkCheck(private val model: FirstScreenViewModel) {
    /**
     * Reads all local Inventories; failures from the read reach the caller.
     */
    suspend operator fun invoke(): Boolean = model.local.all().isNotEmpty()
}
