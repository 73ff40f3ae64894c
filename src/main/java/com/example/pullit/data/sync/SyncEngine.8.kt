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
) {
    private val syncMutex = Mutex()

    /**
     * Pull cookbooks that other users have shared with this user and create full local relationship sets.
     * Local cookbooks owned by other users that are no longer shared are removed.
     */
    private suspend fun pullJoinedSharedCookbooksInternal(userId: String) {
        val shares = remote.fetchActiveSharedCookbookShares()
        val sharedCookbookIds = shares.map { it.cookbookId }.toSet()
        val sharedCookbooks = if (sharedCookbookIds.isEmpty()) emptyList() else
            remote.fetchCookbooksByIds(sharedCookbookIds.toList())
            .filter { it.id in sharedCookbookIds && it.userId != userId }

        val sharedCookbookIdSet = sharedCookbooks.map { it.id }.toSet()

        val relations = remote.fetchCookbookRecipesForCookbooks(sharedCookbookIdSet.toList())
        val recipeIds = relations.map { it.recipeId }.toSet()
        if (recipeIds.isNotEmpty()) {
            db.recipeDao().upsertAll(
                remote.fetchRecipesByIds(recipeIds.toList()).map { it.toRecipe() }
            )
        }

        val relsMap = relations.toJoinMap()

        val localCookbooks = db.cookbookDao().getAllList()
        val staleSharedCookbooks = localCookbooks.filter { local ->
            val owner = local.ownerUserId
            // A null owner counts as this user's own cookbook, so it is never deleted here. Only
            // cookbooks owned by someone else and no longer shared are removed.
            owner != null && owner != userId && local.id !in sharedCookbookIdSet
        }
        staleSharedCookbooks.forEach { stale ->
            db.cookbookDao().deleteById(stale.id)
        }

        sharedCookbooks.forEach { sharedCb ->
            val ids = relsMap[sharedCb.id] ?: emptyList()
            // Membership is stored as a JSON array string, e.g. ["r1","r2"]. A cookbook with no
            // relations gets "[]".
            val idsJson = JsonArray(ids.map { JsonPrimitive(it) }).toString()
            db.cookbookDao().upsert(
                sharedCb.toCookbook().copy(
                    recipeIds = idsJson,
                    ownerUserId = sharedCb.userId,
                    isDirty = false,
                )
            )
        }
    }

    /** Upload a cookbook's recipe membership under the sync lock. */
    suspend fun pushCookbookRecipes(cookbookId: String, recipeIds: List<String>, userId: String) = withContext(Dispatchers.IO) {
        // Kotlin's Mutex is not reentrant, so the internal push must not take this lock again.
        syncMutex.withLock { pushCookbookRecipesInternal(cookbookId, recipeIds, userId) }
    }

}
