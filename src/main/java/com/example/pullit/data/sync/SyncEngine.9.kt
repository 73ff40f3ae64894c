package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pushes local cookbook, meal plan, grocery and cooking log changes to the remote store.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource,
    private val cookingLogPhotoUploader: CookingLogPhotoUploader,
    private val syncMutex: Mutex
) {
    /**
     * Replaces a cookbook's recipe links: deletes all of the cookbook's remote links,
     * then upserts one link per id in [recipeIds]. Does not take [syncMutex].
     */
    private suspend fun pushCookbookRecipesInternal(cookbookId: String, recipeIds: List<String>, userId: String) {
        // Deleting first means recipes dropped from recipeIds disappear remotely. An empty list
        // leaves the cookbook with no links.
        remote.deleteCookbookRecipesFor(cookbookId, userId)
        // The upsert is skipped for an empty list, so only the delete runs.
        if (recipeIds.isNotEmpty()) {
            remote.upsertCookbookRecipes(recipeIds.map { SupabaseCookbookRecipe(cookbookId, it) })
        }
    }

    // ── Meal plan ─────────────────────────────────────────────────────────────

    /**
     * Pushes one meal-plan item under [syncMutex] and clears its dirty
     * flag once the upsert succeeds.
     */
    suspend fun pushMealPlanItem(item: MealPlanItem, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                remote.upsertMealPlanItems(listOf(item.toSupabase(userId)))
                // This is reached only if the upsert did not throw, so a failed push leaves the
                // row dirty.
                db.mealPlanDao().markClean(listOf(item.id))
            }
        }
    }

    // ── Grocery ───────────────────────────────────────────────────────────────

    /** Upserts grocery items to Supabase. */
    suspend fun pushGroceryItems(items: List<GroceryItem>, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                remote.upsertGroceryItems(items.map { it.toSupabase(userId) })
            }
        }
    }

    // ── Cooking logs ──────────────────────────────────────────────────────────

    /**
     * Upserts one cooking log, first letting [CookingLogPhotoUploader] upload its
     * photo. An upload failure is swallowed and the log is pushed unchanged.
     * Marks the row clean on success.
     */
    suspend fun pushCookingLog(log: CookingLog, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                val withPhoto = runCatching { cookingLogPhotoUploader.uploadFor(log, userId) }
                    .getOrDefault(log)
                // This is an identity check. If the uploader returned the same instance, or the
                // upload failed, the local write is skipped.
                if (withPhoto !== log) {
                    // Store the uploader's updated log locally, still marked dirty.
                    db.cookingLogDao().upsert(withPhoto.copy(isDirty = true))
                }
                // If this throws, the local copy written above keeps any upload result and stays
                // dirty for a later retry.
                remote.upsertCookingLogs(listOf(withPhoto.toSupabase(userId)))
                db.cookingLogDao().markClean(listOf(withPhoto.id))
            }
        }
    }
}
