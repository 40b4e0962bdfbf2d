/*
 * Wraps content in a MaterialTheme that always uses the light color scheme built from Color.kt and
 * the Typography from Type.kt, so no dark scheme is applied here.
 */
package com.norsarix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the lightColorScheme defaults. surfaceContainerLow matches the page
 * background, while the other containers match the white card surface.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = primary,
        onPrimary = Color.White,
        inversePrimary = Color(0xFF90CAF9),
        secondary = secondary,
        onSecondary = Color.White,
        error = error,
        onError = Color.White,
        background = surface,
        onBackground = onSurface,
        surface = cardSurface,
        onSurface = onSurface,
        onSurfaceVariant = onSurfaceSecondary,
        inverseSurface = Color(0xFF222222),
        inverseOnSurface = Color.White,
        outline = border,
        surfaceContainerLow = surface,
        surfaceContainerHigh = cardSurface,
        surfaceContainer = cardSurface,
    )

@Composable
fun InventorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content,
    )
}
