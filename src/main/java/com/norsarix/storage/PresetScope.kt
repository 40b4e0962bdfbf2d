package com.norsarix.storage

/** Where a preset library lives; wire is the preset_entry and preset_write scope column. */
enum class PresetScope(val wire: String) {
    Local("local"),
    Cloud("cloud"),
}
