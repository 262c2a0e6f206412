/*
 * Holds a fixed dark Material 3 colour scheme in gold, copper and dark tones and applies it to
 * content through CoinTheme.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFC9A227)
val GoldLight = Color(0xFFE8C964)
val Copper = Color(0xFFB87333)
val Ink = Color(0xFF1B1A17)
val Panel = Color(0xFF26241F)

/**
 * Ink serves as both background and text on Gold, and surface and background share one light
 * foreground colour.
 */
private val scheme = darkColorScheme(
    primary = Gold, onPrimary = Ink,
    secondary = Copper,
    surface = Panel, onSurface = Color(0xFFF2EBDD),
    background = Ink, onBackground = Color(0xFFF2EBDD),
    error = Color(0xFFE57373),
    surfaceVariant = Color(0xFF332F27), onSurfaceVariant = Color(0xFFCFC5B2)
)

@Composable
fun CoinTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = scheme, content = content)
