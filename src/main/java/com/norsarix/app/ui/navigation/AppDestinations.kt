/*
 * Requires exactly 32 lowercase hex characters, otherwise throws IllegalArgumentException naming
 * the context.
 */
package com.norsarix.app.ui.navigation

internal fun requireItemId(value: String, context: String) {
    require(value.matches(Regex("[0-9a-f]{32}"))) { "Invalid $context Item identity" }
}
