/*
 * Two reusable composable icon lambdas for the import sheet: an outlined premium badge and a small
 * close glyph. They are stored as values, so callers pass them straight into icon slots.
 */
package com.example.pullit.ui.import_recipe

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.pullit.ui.theme.textSecondary

/**
 * A null content description leaves this icon without an accessibility label, so screen readers
 * skip it.
 */
val workspacePremiumIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.WorkspacePremium, contentDescription = null)
}

/**
 * Fixed at 18 dp and tinted with the theme's secondary text colour; it is announced as "Clear".
 */
val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(18.dp),
        tint = textSecondary,
    )
}
