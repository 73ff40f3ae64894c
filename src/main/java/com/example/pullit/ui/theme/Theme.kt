/*
 * Builds the app's Material theme from the fixed light colours and supplies localized strings. The
 * strings follow the language setting read from AppSettings.
 */
package com.example.pullit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.pullit.data.AppSettings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.appStringsFor

/**
 * The only colour scheme here; PullitTheme passes it unconditionally, whatever the system dark
 * setting.
 */
private val LightColorScheme = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primaryLight,
    onPrimaryContainer = primaryDark,
    secondary = primaryDark,
    background = backgroundLight,
    onBackground = textPrimary,
    surface = surfaceLight,
    onSurface = textPrimary,
    surfaceVariant = backgroundLight,
    onSurfaceVariant = textSecondary,
    outline = borderLight,
    outlineVariant = borderLight,
    error = error,
)

/**
 * The app theme. Also provides LocalStrings for the language chosen in AppSettings, so every
 * screen below reads its texts in that language and switches as soon as the setting changes.
 */
@Composable
fun PullitTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val language by AppSettings.getInstance(context).language.collectAsState()
    // The strings are provided outside MaterialTheme, so every composable in content can read
    // them.
    CompositionLocalProvider(LocalStrings provides appStringsFor(language)) {
        MaterialTheme(colorScheme = LightColorScheme, content = content)
    }
}
