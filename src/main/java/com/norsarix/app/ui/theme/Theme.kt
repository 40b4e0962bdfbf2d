package com.norsarix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only. Background uses Surface while surface and its containers use CardSurface, so
 * cards stand out from the page.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = Primary,
        onPrimary = Color.White,
        inversePrimary = Color(0xFF90CAF9),
        secondary = Secondary,
        onSecondary = Color.White,
        error = Error,
        onError = Color.White,
        background = Surface,
        onBackground = OnSurface,
        surface = CardSurface,
        onSurface = OnSurface,
        onSurfaceVariant = OnSurfaceSecondary,
        inverseSurface = Color(0xFF222222),
        inverseOnSurface = Color.White,
        outline = Border,
        surfaceContainerLow = Surface,
        surfaceContainerHigh = CardSurface,
        surfaceContainer = CardSurface,
    )

@Composable
fun InventorTheme(content: @Composable () -> Unit) {
    // Every screen inside takes its colors and text styles from here.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content,
    )
}
