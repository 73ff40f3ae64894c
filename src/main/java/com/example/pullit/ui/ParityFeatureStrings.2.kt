package com.example.pullit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.example.pullit.data.AppSettings

@Composable
fun rememberParityFeatureStrings(): ParityFeatureStrings {
    val context = LocalContext.current
    // Collecting as state recomposes callers when the language setting changes, switching strings
    // immediately.
    val language = AppSettings.getInstance(context).language.collectAsState().value
    return ParityFeatureStrings.forLanguage(language)
}
