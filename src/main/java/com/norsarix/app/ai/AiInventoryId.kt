/*
 * Wraps an inventory identity that must be exactly 32 lowercase hex characters.
 */
package com.norsarix.app.ai

@JvmInline
value class AiInventoryId(val value: String) { init { require(value.matches(Regex("[0-9a-f]{32}"))) { "Invalid Inventory identity" } } }
