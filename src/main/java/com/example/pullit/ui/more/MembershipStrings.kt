package com.example.pullit.ui.more

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

import com.example.pullit.data.AppLanguage
import com.example.pullit.data.AppSettings

import java.util.Locale

@Composable
fun rememberMembershipStrings(): MembershipStrings {
    val context = LocalContext.current
    // Collecting as state recomposes callers when the language setting changes.
    val appLang by AppSettings.getInstance(context).language.collectAsState()
    return MembershipStrings.forLanguage(appLang)
}

@Composable
fun rememberAppIsChinese(): Boolean {
    val context = LocalContext.current
    val appLang by AppSettings.getInstance(context).language.collectAsState()
    return when (appLang) {
        AppLanguage.CHINESE, AppLanguage.TRADITIONAL_CHINESE -> true
        AppLanguage.ENGLISH -> false
        // Any zh locale counts as Chinese, whatever the region, and a change to the default locale
        // alone does not trigger recomposition.
        AppLanguage.SYSTEM -> Locale.getDefault().language == "zh"
    }
}
