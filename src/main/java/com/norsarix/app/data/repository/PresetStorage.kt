/*
 * Each storage option pairs a PresetScope with a display label; wire delegates to the scope.
 */
package com.norsarix.app.data.repository

import com.norsarix.storage.PresetScope

enum class PresetStorage(val scope: PresetScope, val label: String) {
    Local(PresetScope.Local, "On this Client"),
    Cloud(PresetScope.Cloud, "Cloud library");

    val wire: String get() = scope.wire
}
