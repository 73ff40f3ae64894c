/*
 * Keeps two user settings in one SharedPreferences file and mirrors each in a StateFlow. Each
 * setter writes the file first and then the flow, so the stored value and the flow end up equal.
 * Callers get the shared instance through getInstance, which is keyed by application context.
 * mealMinutes turns a meal type into the time of day used for calendar entries.
 */
package com.example.pullit.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * User settings kept in SharedPreferences: the display language and whether meal plan items are
 * written to the device calendar. Each setting is exposed as a StateFlow, so screens update when it
 * changes.
 */
class AppSettings private constructor(private val appContext: Context) {
    private val prefs: SharedPreferences = appContext.getSharedPreferences("app-settings", Context.MODE_PRIVATE)

    /**
     * If no value is stored, or the stored name matches no constant, the language falls back to
     * SYSTEM.
     */
    private val _language = MutableStateFlow(
        AppLanguage.entries.firstOrNull { it.name == prefs.getString(KEY_LANGUAGE, null) } ?: AppLanguage.SYSTEM
    )
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _calendarSyncEnabled = MutableStateFlow(prefs.getBoolean(KEY_CALENDAR_SYNC, false))
    val calendarSyncEnabled: StateFlow<Boolean> = _calendarSyncEnabled.asStateFlow()

    fun setLanguage(language: AppLanguage) {
        // apply writes to disk in the background; the in-memory prefs already hold the new value
        // when it returns.
        prefs.edit().putString(KEY_LANGUAGE, language.name).apply()
        _language.value = language
    }

    fun setCalendarSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CALENDAR_SYNC, enabled).apply()
        _calendarSyncEnabled.value = enabled
    }

    /**
     * The time of day, in minutes after midnight, at which a meal of [mealType] is put in the
     * calendar: breakfast 8:00, lunch 12:30, snack 15:00, anything else (dinner) 18:30.
     */
    fun mealMinutes(mealType: String): Int = when (mealType.lowercase()) {
        "breakfast" -> 8 * 60
        "lunch" -> 12 * 60 + 30
        "snack" -> 15 * 60
        else -> 18 * 60 + 30
    }

    companion object {
        private const val KEY_LANGUAGE = "language"
        private const val KEY_CALENDAR_SYNC = "calendar_sync_enabled"

        @Volatile
        private var instance: AppSettings? = null

        /** One instance per application; a new application context gets its own. */
        fun getInstance(context: Context): AppSettings {
            val app = context.applicationContext
            // This is a fast path without the lock; the check is repeated inside synchronized, so
            // two first callers build only one instance.
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: AppSettings(app).also { instance = it }
            }
        }
    }
}
