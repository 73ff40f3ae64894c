package com.example.pullit.data

/**
 * The app's display language. SYSTEM follows the device locale. Stored by name, so renaming a
 * constant resets a saved choice to SYSTEM.
 */
enum class AppLanguage { SYSTEM, ENGLISH, CHINESE, TRADITIONAL_CHINESE }
