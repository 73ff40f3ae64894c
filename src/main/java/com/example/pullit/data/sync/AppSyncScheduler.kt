package com.example.pullit.data.sync

import com.example.pullit.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-global handle to the [SyncScheduler]. [init] is called once with the concrete
 * [SyncEngine] and an [AuthManager]; callers then use [enqueuePush] and the immediate
 * helpers below without knowing about the scheduler API.
 *
 * Safe no-ops before [init] — orphan scheduler calls don't crash; they just don't run.
 */
object AppSyncScheduler {

    @Volatile private var instance: SyncScheduler? = null

    // The concrete [SyncEngine] captured at [init], retained alongside the adaptered
    // scheduler so the immediate helpers can reach it directly. [uid] supplies the
    // signed-in user id.
    @Volatile private var realEngine: SyncEngine? = null
    @Volatile private var uid: (() -> String?)? = null

    // Shared by the scheduler and the delete work launched below. SupervisorJob so
    // one failed job doesn't cancel siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var initAuth: AuthManager? = null

    /**
     * Install the production scheduler. Idempotent — a second call for the same [auth] is
     * ignored; a new application instance (each Robolectric test makes one) replaces it.
     */
    fun init(engine: SyncEngine, auth: AuthManager) {
        if (instance != null && initAuth === auth) return
        initAuth = auth
        realEngine = engine
        // This reads auth.userId.value on every call, so the helpers use the current sign-in
        // state, not the user at init time.
        uid = { auth.userId.value }
        // Written last, so any thread that sees a non-null instance also sees realEngine and uid
        // already set. Both are volatile.
        instance = SyncScheduler(
            engine = SyncEngineAdapter(engine),
            uid = { auth.userId.value },
            scope = scope,
        )
    }

    /** Mark dirty and schedule a debounced push. No-op before [init]. */
    fun enqueuePush() {
        instance?.enqueuePush()
    }

    /** Pull immediately. No-op before [init]. */
    suspend fun pullNow() {
        instance?.pullNow()
    }

    /** Drain dirty rows immediately. No-op before [init]. */
    suspend fun pushNow() {
        instance?.pushNow()
    }

    /**
     * Pull the joined shared cookbooks for the signed-in user.
     * No-op before [init] or while signed out. Failures are logged.
     */
    suspend fun pullJoinedSharedCookbooksNow() {
        val engine = realEngine ?: return
        // A null userId means signed out, so nothing is pulled and no error is logged.
        val userId = uid?.invoke() ?: return
        runCatching { engine.pullJoinedSharedCookbooks(userId) }
            .onFailure { System.err.println("[AppSyncScheduler] pullJoinedSharedCookbooks failed: ${it.message}") }
    }

    // ---- immediate delete helpers ------------------------------------------
    //
    // Each helper performs the corresponding [SyncEngine] delete directly (bypassing
    // the scheduler debounce), launched on [scope] so the caller never blocks. No-op
    // before [init] or while signed out (uid == null). Failures are caught + logged.

    /** Launch [block] on the internal scope with the engine + uid, if available. */
    private fun launchDelete(block: suspend (SyncEngine, String) -> Unit) {
        val engine = realEngine ?: return
        // userId is captured before the launch. A sign-out after this call still deletes for the
        // user who asked.
        val userId = uid?.invoke() ?: return
        scope.launch {
            // Failures are logged and never rethrown, so the caller gets no result, and the shared
            // scope and sibling jobs keep running.
            runCatching { block(engine, userId) }
                .onFailure { System.err.println("[AppSyncScheduler] delete failed: ${it.message}") }
        }
    }

    fun deleteRecipe(recipeId: String) = launchDelete { engine, userId -> engine.deleteRecipe(recipeId, userId) }

    fun deleteRecipes(ids: List<String>) = launchDelete { engine, userId -> engine.deleteRecipes(ids, userId) }

    fun deleteCookbook(cookbookId: String) = launchDelete { engine, userId -> engine.deleteCookbook(cookbookId, userId) }

    fun deleteMealPlanItem(id: String) = launchDelete { engine, userId -> engine.deleteMealPlanItem(id, userId) }

    fun deleteAllMealPlanItems() = launchDelete { engine, userId -> engine.deleteAllMealPlanItems(userId) }

    fun deleteGroceryItems(ids: List<String>) = launchDelete { engine, userId -> engine.deleteGroceryItems(ids, userId) }

    fun deleteAllGroceryItems() = launchDelete { engine, userId -> engine.deleteAllGroceryItems(userId) }

    fun deleteCheckedGroceryItems() = launchDelete { engine, userId -> engine.deleteCheckedGroceryItems(userId) }

    fun deleteCookingLog(id: String) = launchDelete { engine, userId -> engine.deleteCookingLog(id, userId) }

    /** Add [recipeId] to joined shared [cookbookId]. Returns true on success. */
    suspend fun addRecipeToJoinedSharedCookbookNow(recipeId: String, cookbookId: String): Boolean {
        val engine = realEngine ?: return false
        val userId = uid?.invoke() ?: return false
        // False covers three cases: before init, while signed out, and when the engine throws.
        // Callers cannot tell which one happened.
        return runCatching { engine.addRecipeToJoinedSharedCookbook(recipeId, cookbookId, userId) }
            .onFailure { System.err.println("[AppSyncScheduler] shared cookbook add failed: ${it.message}") }
            .isSuccess
    }

    /** Remove [recipeId] from joined shared [cookbookId]. Returns true on success. */
    suspend fun removeRecipeFromJoinedSharedCookbookNow(recipeId: String, cookbookId: String): Boolean {
        val engine = realEngine ?: return false
        val userId = uid?.invoke() ?: return false
        return runCatching { engine.removeRecipeFromJoinedSharedCookbook(recipeId, cookbookId, userId) }
            .onFailure { System.err.println("[AppSyncScheduler] shared cookbook remove failed: ${it.message}") }
            .isSuccess
    }

    /**
     * This is the suspending form of deleteAllGroceryItems. The caller waits for the delete to
     * finish instead of launching it on scope. Failures are only logged.
     */
    suspend fun deleteAllGroceryItemsNow() {
        val engine = realEngine ?: return
        val userId = uid?.invoke() ?: return
        runCatching { engine.deleteAllGroceryItems(userId) }
            .onFailure { System.err.println("[AppSyncScheduler] deleteAllGroceryItemsNow failed: ${it.message}") }
    }

    // Test/inspection peek at the installed scheduler.
    internal fun getScheduler(): SyncScheduler? = instance
}
