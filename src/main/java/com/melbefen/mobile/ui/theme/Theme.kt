/*
 * Applies the brand palette to Material 3 by wrapping content in MaterialTheme with one light
 * colour scheme mapped from Brand.
 */
package com.melbefen.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep the lightColorScheme defaults; surfaceVariant reuses Background, so
 * variant surfaces match the page.
 */
private val LightColors = lightColorScheme(
    primary = Brand.Navy,
    onPrimary = Color.White,
    secondary = Brand.Gold,
    onSecondary = Brand.NavyDeep,
    background = Brand.Background,
    onBackground = Brand.Ink,
    surface = Brand.Card,
    onSurface = Brand.Ink,
    surfaceVariant = Brand.Background,
    onSurfaceVariant = Brand.Subtle,
    error = Brand.Red,
    outline = Brand.Line,
)

/**
 * There is no dark scheme: LightColors applies whatever the system setting.
 */
@Composable
fun CrmTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
