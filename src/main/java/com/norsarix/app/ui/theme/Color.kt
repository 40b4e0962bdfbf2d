/*
 * Fixed opaque colors for the light theme. Theme.kt builds its color scheme from them, and Type.kt
 * colors its text with the onSurface shades.
 */
package com.norsarix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is written as 0xAARRGGBB, so the leading FF makes the color fully opaque.
 */
val primary = Color(0xFF4C90E8)
val secondary = Color(0xFF7B68EE)
val success = Color(0xFF4CAF50)
val error = Color(0xFFF44336)
val warning = Color(0xFFFF9800)

val surface = Color(0xFFF7F8FA)
val onSurface = Color(0xFF1A1F36)
val onSurfaceSecondary = Color(0xFF6B7280)
val onSurfaceTertiary = Color(0xFF9CA3AF)
val border = Color(0xFFE5E7EB)
val cardSurface = Color(0xFFFFFFFF)
val badgeLight = Color(0xFFE8F1FE)
