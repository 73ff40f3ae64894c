/*
 * Builds, on first use, the single client that the auth and data code share, configured for email
 * sign-in, table access and file storage. Creating it calls PullitApp.get(), so the application
 * must exist before client is first read.
 */
package com.example.pullit.auth

import android.content.Context
import com.example.pullit.PullitApp
import com.example.pullit.service.ApiClient
import com.russhwolf.settings.SharedPreferencesSettings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.resumable.MemoryResumableCache
import kotlinx.serialization.json.Json

/**
 * The app's one supabase-kt client (Auth, Postgrest, Storage) on [ApiClient.BASE_URL].
 * The session is kept in the app's shared preferences, so a signed-in user stays signed in
 * across restarts.
 */
object SupabaseManager {
    /** The project's public (anon) API key; access is decided by the signed-in session. */
    private const val ANON_KEY = "pullit-anon"

    /**
     * by lazy is synchronized by default, so concurrent first callers still get one client.
     */
    val client: SupabaseClient by lazy {
        // The prefs file name must stay the same: a new name would hold no saved session, and
        // every user would start signed out.
        val prefs = PullitApp.get().getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
        createSupabaseClient(ApiClient.BASE_URL, ANON_KEY) {
            // Rows are sent with every column, nulls included, so an upsert also clears fields.
            defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true; encodeDefaults = true })
            install(Auth) {
                sessionManager = SettingsSessionManager(SharedPreferencesSettings(prefs))
                // Only email sign-in is used, so no PKCE verifier needs to outlive the process.
                codeVerifierCache = MemoryCodeVerifierCache()
                // The session is loaded at start-up by the plugin itself, not on lifecycle events.
                enableLifecycleCallbacks = false
            }
            install(Postgrest)
            install(Storage) {
                // Uploads are plain (not resumable), so the resumable cache needs no storage.
                resumable { cache = MemoryResumableCache() }
            }
        }
    }
}
