package com.norsarix.app.data.model

/** Where an Inventory is stored, with its wire value and display texts. */
enum class InventoryStorage(val wire: String, val heading: String, val label: String) {
    /**
     * Saved creation records store the enum name, not this wire value.
     */
    Cloud("cloud", "In the cloud", "In the cloud"),
    Local("local", "Only on this device", "On this device"),
}
