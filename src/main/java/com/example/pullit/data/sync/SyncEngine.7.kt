package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource,
    /**
     * Held while the sync operations below touch the local DB and the remote source.
     */
    private val syncMutex: Mutex,
) {
    // -------------------------------------------------------------------------
    // Joined shared cookbooks
    // -------------------------------------------------------------------------

    /**
     * Pulls the shared cookbooks the user has joined, holding the sync mutex.
     */
    suspend fun pullJoinedSharedCookbooks(
        userId: String,
    ) = withContext(Dispatchers.IO) {
        // Mutex is not reentrant, so the internal call must not lock it again.
        syncMutex.withLock { pullJoinedSharedCookbooksInternal(userId) }
    }

    /**
     * For a cookbook owned by another user: deletes the recipe remotely, then
     * removes its id from the local row.
     */
    suspend fun removeRecipeFromJoinedSharedCookbook(
        recipeId: String,
        cookbookId: String,
        userId: String,
    ) = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            val cookbook = db.cookbookDao().getById(cookbookId) ?: return@withLock
            // Only cookbooks owned by another user; a null owner or the user's own cookbook is
            // left unchanged.
            if (cookbook.ownerUserId == null || cookbook.ownerUserId == userId) return@withLock

            // The remote delete runs first, so if it throws, the lock is released and the local
            // row keeps the id.
            remote.deleteCookbookRecipe(cookbookId, recipeId)

            // Drops every copy of the id, e.g. ["r1","r2","r1"] minus "r1" gives ["r2"].
            val updatedIds = readRecipeIds(cookbook).filter { it != recipeId }
            val updatedJson = JsonArray(updatedIds.map { JsonPrimitive(it) }).toString()
            db.cookbookDao().upsert(cookbook.copy(recipeIds = updatedJson, isDirty = false))
        }
    }
}
