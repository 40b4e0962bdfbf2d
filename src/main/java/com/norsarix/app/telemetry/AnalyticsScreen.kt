/*
 * Reportable screens; AnalyticsCodec maps each one to a fixed snake_case string, so a new constant
 * needs a codec branch.
 */
package com.norsarix.app.telemetry

/** Product locations that can be reported. */
enum class AnalyticsScreen {
    FIRST_SCREEN, EMAIL, INVENTORIES, INVENTORY_CONNECTION, BROWSE, ITEM_DETAILS,
    ITEM_EDITOR, DETAILS, SETTINGS, IDENTITY_SETTINGS, PRESET_LIBRARY,
    INVENTORY_SETUP, OWNERS, SYNC_ACTIVITY, QUICK_ADD, INVENTORIZE,
    BATCH, RETAINED_ADDS, RETAINED_ADD
}
