package com.norsarix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex values; the leading FF makes each one fully opaque.
 */
val Primary = Color(0xFF4C90E8)
val Secondary = Color(0xFF7B68EE)
val Success = Color(0xFF4CAF50)
val Error = Color(0xFFF44336)
val Warning = Color(0xFFFF9800)

val Surface = Color(0xFFF7F8FA)
val OnSurface = Color(0xFF1A1F36)
val OnSurfaceSecondary = Color(0xFF6B7280)
val OnSurfaceTertiary = Color(0xFF9CA3AF)
val Border = Color(0xFFE5E7EB)
val CardSurface = Color(0xFFFFFFFF)
val BadgeLight = Color(0xFFE8F1FE)
