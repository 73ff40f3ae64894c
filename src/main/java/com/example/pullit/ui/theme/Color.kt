/*
 * Fixed colours of the light theme: brand tints, three text greys, surface, background, border and
 * error; Theme.kt maps them into the Material scheme.
 */
package com.example.pullit.ui.theme

import androidx.compose.ui.graphics.Color

// Brand orange and its lighter / darker tints.
val primary = Color(0xFFFF6B35)
val primaryDark = Color(0xFFD9531E)
val primaryLight = Color(0xFFFFE5D9)

val textPrimary = Color(0xFF1C1C1E)
val textSecondary = Color(0xFF6E6E73)
val textTertiary = Color(0xFFAEAEB2)

val surfaceLight = Color(0xFFFFFFFF)
val backgroundLight = Color(0xFFF7F5F2)
val borderLight = Color(0xFFE5E5EA)

val error = Color(0xFFE5484D)
