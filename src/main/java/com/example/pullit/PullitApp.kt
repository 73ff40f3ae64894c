/*
 * Builds the app's object graph once at startup and exposes it through a static accessor. The sync
 * engine, migration service, auth manager and membership manager are created in dependency order,
 * wired with lambdas that read the group or user id on each call instead of capturing a value. A
 * pending-import resumer is then started. Afterwards, group refresh plus pull, and membership
 * status fetches, are started from two places: the app coming to the foreground and each non-null
 * user id from the auth manager.
 */
package com.example.pullit

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.pullit.auth.AuthManager
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.share.PendingImportStore
import com.example.pullit.data.sync.MigrationService
import com.example.pullit.service.ApiClient
import com.example.pullit.service.CookingLogPhotoUploaderImpl
import com.example.pullit.service.GroupManager
import com.example.pullit.service.ImportDispatcher
import com.example.pullit.service.MembershipManager
import com.example.pullit.service.PendingImportResumer
import com.example.pullit.service.RecipeImageUploaderImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application class. Creates the app-wide managers and sync wiring, and
 * exposes the running instance through [get].
 */
class PullitApp : Application() {
    /**
     * SupervisorJob keeps one failed launch, such as a pull that throws, from cancelling the other
     * coroutines in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var authManager: AuthManager
        private set

    lateinit var pendingImportStore: PendingImportStore
        private set

    lateinit var membershipManager: MembershipManager
        private set

    lateinit var groupManager: GroupManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so that get() succeeds for anything called later in this method.
        instance = this

        val database = AppDatabase.getInstance(this)

        // The groupId lambda reads whatever GroupManager currently holds.
        groupManager = GroupManager()
        // The group lambda reads groupManager on each call, so it sees the current group even
        // after a later fetch changes it.
        val syncEngine =
            com.example.pullit.data.sync.SyncEngine(
                db = database,
                imageUploader = RecipeImageUploaderImpl(this),
                cookingLogPhotoUploader = CookingLogPhotoUploaderImpl(),
                sharedGroupIdProvider = { groupManager.group.value?.id },
            )
        val migrationService = MigrationService(this, syncEngine)

        authManager = AuthManager(database, migrationService)
        // Supply the signed-in user's id to API calls.
        ApiClient.setUserIdProvider { authManager.currentUserId }
        membershipManager = MembershipManager(this)
        membershipManager.bindUserIdProvider { authManager.currentUserId }

        // Must run before the observers below, because they call pullNow on this scheduler.
        com.example.pullit.data.sync.AppSyncScheduler
            .init(syncEngine, authManager)

        pendingImportStore = PendingImportStore(this)
        // Resume any import-save that died with the process.
        PendingImportResumer(
            store = pendingImportStore,
            authManager = authManager,
            emit = { pendingImport -> ImportDispatcher.emit(pendingImport) },
            appScope = appScope,
        ).start()

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // Starting at 0 lets the first foreground start pass the debounce.
                private var lastPullAt: Long = 0

                override fun onStart(owner: LifecycleOwner) {
                    val now = System.currentTimeMillis()
                    // For example, a start 30,000 ms after the last pull returns here, and one
                    // 60,000 ms or more after it goes on.
                    if (now - lastPullAt < PULL_DEBOUNCE_MS) return
                    // A signed-out start returns without stamping lastPullAt, so it does not delay
                    // the next start.
                    if (authManager.userId.value == null) return
                    // Stamped before launching, so a second start within a minute is skipped even
                    // while this pull is still running.
                    lastPullAt = now
                    appScope.launch {
                        com.example.pullit.data.sync.SharedSyncRefresher.refreshGroupThenPull(
                            fetchGroup = { groupManager.fetchGroupSuspending() },
                            pull = { com.example.pullit.data.sync.AppSyncScheduler.pullNow() },
                        )
                    }
                    // Called outside the coroutine, so it does not wait for the group refresh or
                    // the pull.
                    membershipManager.fetchStatus()
                }
            },
        )

        appScope.launch {
            // Null ids are ignored. This path does not set lastPullAt, so a foreground start just
            // after sign-in can pull again.
            authManager.userId.collect { userId ->
                if (userId != null) {
                    membershipManager.fetchStatus()
                    com.example.pullit.data.sync.SharedSyncRefresher.refreshGroupThenPull(
                        fetchGroup = { groupManager.fetchGroupSuspending() },
                        pull = { com.example.pullit.data.sync.AppSyncScheduler.pullNow() },
                    )
                }
            }
        }
    }

    companion object {
        private const val PULL_DEBOUNCE_MS = 60_000L

        @Volatile
        private var instance: PullitApp? = null

        /**
         * Throws IllegalStateException if called before onCreate has run.
         */
        fun get(): PullitApp = instance ?: error("PullitApp not yet created")
    }
}
