/*
 * Tracks who is signed in to Supabase Auth and exposes the user id and email as StateFlows that
 * other code watches. A background coroutine restores the saved session once, at construction, and
 * then completes a deferred that awaitSessionRestore waits on. signIn first sets a temporary id so
 * that calls made during the local-data migration are attributed to the new account, and only then
 * publishes the email and id. signOut clears both flows before it contacts the server.
 */
package com.example.pullit.auth

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.sync.MigrationService
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Sign-in state on Supabase Auth. [userId] is null while signed out; sync runs only while it is
 * set. A saved session is restored at start. On sign-in the local data is first handed to the
 * account ([MigrationService]) and only then is [userId] published.
 */
class AuthManager(
    private val db: AppDatabase,
    private val migrationService: MigrationService,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the only child here is the
     * restore job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()

    private val _email = MutableStateFlow<String?>(null)
    val email: StateFlow<String?> = _email.asStateFlow()

    /** The account being set up in [signIn] before [userId] is published (API calls carry its id). */
    @Volatile
    private var signingInUserId: String? = null

    /**
     * Returns the published id first, otherwise the id of an account still being migrated in
     * signIn, and null when neither is set.
     */
    val currentUserId: String?
        get() = _userId.value ?: signingInUserId

    // Completed once the saved session has been restored at start, or found missing.
    private val restored = CompletableDeferred<Unit>()

    init {
        scope.launch {
            runCatching {
                val auth = SupabaseManager.client.auth
                auth.awaitInitialization()
                auth.currentUserOrNull()?.let { user ->
                    _email.value = user.email
                    _userId.value = user.id
                }
            }.onFailure { System.err.println("[AuthManager] session restore failed: ${it.message}") }
            // This is completed outside runCatching, so a failed restore still releases every
            // awaitSessionRestore caller and leaves the user signed out.
            restored.complete(Unit)
        }
    }

    /**
     * Returns once the saved session has been restored at start, so a call made on a cold start
     * goes out as the signed-in user; a user who is signed out stays signed out.
     */
    suspend fun awaitSessionRestore() = restored.await()

    /** Throws on failure (AuthRestException for rejected credentials, or a network error). */
    suspend fun signIn(email: String, password: String) {
        val auth = SupabaseManager.client.auth
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val user = auth.currentUserOrNull() ?: error("Signed in without a user")
        // This is set before the migration, so currentUserId already returns the new id while
        // userId is still null and sync stays off.
        signingInUserId = user.id
        // A migration failure is only logged and sign-in still completes, so the user ends up
        // signed in even if the local data was not moved.
        runCatching { migrationService.migrateLocalData(db, user.id) }
            .onFailure { System.err.println("[AuthManager] migration failed: ${it.message}") }
        _email.value = user.email
        _userId.value = user.id
        signingInUserId = null
    }

    /** Sync stops at once; the server session is then ended (a network failure is only logged). */
    suspend fun signOut() {
        _userId.value = null
        _email.value = null
        runCatching { SupabaseManager.client.auth.signOut() }
            .onFailure { System.err.println("[AuthManager] sign out failed: ${it.message}") }
    }
}
