package com.norsarix.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One way of getting things into the inventory. [testTag] tags its entry in the chooser.
 */
data class AddMethod(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val testTag: String,
)
